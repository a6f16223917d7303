/*
 * Abstract Java peer for the managed generic base of the service dialogs. It overrides no
 * callbacks, so its method table is empty. It supplies only the two constructors and the reference
 * tracking that its subclasses chain through.
 */
package zendelio;

public abstract class DialogService_ServiceDialogBase_1
	extends zendelio.UmaResultDialog_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Registered even with no methods so the Java class is tied to its managed base type.
		mono.android.Runtime.register ("Ifs.Uma.UI.Dialogs.DialogService+ServiceDialogBase`1, Ifs.Uma.UI.Android", DialogService_ServiceDialogBase_1.class, __md_methods);
	}


	public DialogService_ServiceDialogBase_1 ()
	{
		super ();
		// Because the class is abstract, getClass never equals it, so activation is always left to
		// the concrete subclass.
		if (this.getClass () == DialogService_ServiceDialogBase_1.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Dialogs.DialogService+ServiceDialogBase`1, Ifs.Uma.UI.Android", "", this, new java.lang.Object[] {  });
	}

	public DialogService_ServiceDialogBase_1 (int layoutId)
	{
		super (layoutId);
		if (this.getClass () == DialogService_ServiceDialogBase_1.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Dialogs.DialogService+ServiceDialogBase`1, Ifs.Uma.UI.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { layoutId });
	}

	/**
	 * Every subclass shown here declares its own private list and overrides both methods, so
	 * objects added to one of those instances are stored in the subclass's list.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
