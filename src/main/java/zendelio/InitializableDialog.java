/*
 * Base dialog fragment tied to a Mono managed type. Loading the class registers it with
 * mono.android.Runtime under a managed type name. Each constructor runs the matching
 * AppCompatDialogFragment constructor, then passes the type name, the parameter types, the
 * instance and its arguments to TypeManager.Activate when the object's class is exactly this one.
 * refList keeps the objects given to monodroidAddReference until monodroidClearReferences.
 */
package zendelio;

public abstract class InitializableDialog
	extends androidx.appcompat.app.AppCompatDialogFragment
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Ifs.Uma.UI.Dialogs.InitializableDialog, Ifs.Uma.UI.Android", InitializableDialog.class, __md_methods);
	}


	public InitializableDialog ()
	{
		super ();
		// An instance of a subclass such as ListDialog_1 fails this exact-class test, so no
		// activation is requested from here for it.
		if (getClass () == InitializableDialog.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Dialogs.InitializableDialog, Ifs.Uma.UI.Android", "", this, new java.lang.Object[] {  });
	}


	public InitializableDialog (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == InitializableDialog.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Dialogs.InitializableDialog, Ifs.Uma.UI.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
