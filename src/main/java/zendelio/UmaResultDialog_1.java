/*
 * Abstract result-dialog base extended by the picture and signature dialogs, sitting between them
 * and InitializableDialog. It routes dismiss and cancel events to the generic managed type, whose
 * name carries a backtick arity suffix, and subclasses may override both events again with their
 * own bindings.
 */
package zendelio;

public abstract class UmaResultDialog_1
	extends zendelio.InitializableDialog
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDismiss:(Landroid/content/DialogInterface;)V:GetOnDismiss_Landroid_content_DialogInterface_Handler\n" +
			"n_onCancel:(Landroid/content/DialogInterface;)V:GetOnCancel_Landroid_content_DialogInterface_Handler\n" +
			"";
		mono.android.Runtime.register ("Ifs.Uma.UI.Dialogs.UmaResultDialog`1, Ifs.Uma.UI.Android", UmaResultDialog_1.class, __md_methods);
	}


	public UmaResultDialog_1 ()
	{
		super ();
		// Being abstract, this class is never instantiated directly, so getClass can never equal
		// it and this activation branch never runs; a concrete subclass activates itself.
		if (getClass () == UmaResultDialog_1.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Dialogs.UmaResultDialog`1, Ifs.Uma.UI.Android", "", this, new java.lang.Object[] {  });
	}


	public UmaResultDialog_1 (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == UmaResultDialog_1.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Dialogs.UmaResultDialog`1, Ifs.Uma.UI.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public void onDismiss (android.content.DialogInterface dialog)
	{
		n_onDismiss (dialog);
	}

	private native void n_onDismiss (android.content.DialogInterface dialog);


	@Override
	public void onCancel (android.content.DialogInterface dialog)
	{
		n_onCancel (dialog);
	}

	private native void n_onCancel (android.content.DialogInterface dialog);

	/**
	 * Separate from any subclass's list, since each class in the chain declares its own private
	 * refList field.
	 */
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
