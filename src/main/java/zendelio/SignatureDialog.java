/*
 * Signature dialog whose dialog creation, state saving, cancel, dismiss and view teardown are
 * carried out by a managed Mono peer. It overrides onCancel and onDismiss again over the shared
 * result dialog base, so those events reach this class's own native bindings rather than the
 * base's. The static block registers five bindings when the class loads, before any constructor
 * runs.
 */
package zendelio;

public class SignatureDialog
	extends zendelio.UmaResultDialog_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each native method declared below needs an entry here to be bound to managed code; the
		// trailing empty string ends the list.
		__md_methods = 
			"n_onCreateDialog:(Landroid/os/Bundle;)Landroid/app/Dialog;:GetOnCreateDialog_Landroid_os_Bundle_Handler\n" +
			"n_onSaveInstanceState:(Landroid/os/Bundle;)V:GetOnSaveInstanceState_Landroid_os_Bundle_Handler\n" +
			"n_onCancel:(Landroid/content/DialogInterface;)V:GetOnCancel_Landroid_content_DialogInterface_Handler\n" +
			"n_onDismiss:(Landroid/content/DialogInterface;)V:GetOnDismiss_Landroid_content_DialogInterface_Handler\n" +
			"n_onDestroyView:()V:GetOnDestroyViewHandler\n" +
			"";
		mono.android.Runtime.register ("Ifs.Uma.UI.Dialogs.SignatureDialog, Ifs.Uma.UI.Android", SignatureDialog.class, __md_methods);
	}


	public SignatureDialog ()
	{
		super ();
		if (getClass () == SignatureDialog.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Dialogs.SignatureDialog, Ifs.Uma.UI.Android", "", this, new java.lang.Object[] {  });
	}


	public SignatureDialog (int contentLayoutId)
	{
		super (contentLayoutId);
		// Passes the layout id to the superclass first, then, only for an exact SignatureDialog,
		// to the managed int constructor.
		if (getClass () == SignatureDialog.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Dialogs.SignatureDialog, Ifs.Uma.UI.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public android.app.Dialog onCreateDialog (android.os.Bundle savedInstanceState)
	{
		return n_onCreateDialog (savedInstanceState);
	}

	private native android.app.Dialog n_onCreateDialog (android.os.Bundle savedInstanceState);


	@Override
	public void onSaveInstanceState (android.os.Bundle outState)
	{
		n_onSaveInstanceState (outState);
	}

	private native void n_onSaveInstanceState (android.os.Bundle outState);


	@Override
	public void onCancel (android.content.DialogInterface dialog)
	{
		n_onCancel (dialog);
	}

	private native void n_onCancel (android.content.DialogInterface dialog);


	@Override
	public void onDismiss (android.content.DialogInterface dialog)
	{
		// Returns nothing; the managed handler alone decides what dismissal does, since the
		// superclass onDismiss is not called from here.
		n_onDismiss (dialog);
	}

	private native void n_onDismiss (android.content.DialogInterface dialog);


	@Override
	public void onDestroyView ()
	{
		n_onDestroyView ();
	}

	private native void n_onDestroyView ();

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
