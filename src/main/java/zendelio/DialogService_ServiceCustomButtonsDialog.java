/*
 * Java peer for a managed dialog with custom buttons. Android's onCreateDialog and onCancel calls
 * are sent to native methods that the class's static block binds to managed handlers. The two
 * constructors mirror the base class's and activate the managed peer. A per-instance list holds
 * references the managed side wants kept alive.
 */
package zendelio;

public class DialogService_ServiceCustomButtonsDialog
	extends zendelio.DialogService_ServiceDialogBase_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// The entries must match the n_ methods below by name and JNI signature; the trailing
		// empty string ends the list.
		__md_methods = 
			"n_onCreateDialog:(Landroid/os/Bundle;)Landroid/app/Dialog;:GetOnCreateDialog_Landroid_os_Bundle_Handler\n" +
			"n_onCancel:(Landroid/content/DialogInterface;)V:GetOnCancel_Landroid_content_DialogInterface_Handler\n" +
			"";
		mono.android.Runtime.register ("Ifs.Uma.UI.Dialogs.DialogService+ServiceCustomButtonsDialog, Ifs.Uma.UI.Android", DialogService_ServiceCustomButtonsDialog.class, __md_methods);
	}


	public DialogService_ServiceCustomButtonsDialog ()
	{
		super ();
		// Skipped for subclasses so that only the most derived class activates the managed peer.
		// The empty parameter string selects the no-argument managed constructor.
		if (this.getClass () == DialogService_ServiceCustomButtonsDialog.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Dialogs.DialogService+ServiceCustomButtonsDialog, Ifs.Uma.UI.Android", "", this, new java.lang.Object[] {  });
	}

	public DialogService_ServiceCustomButtonsDialog (int layoutId)
	{
		super (layoutId);
		// The int argument is boxed into the Object array and matched against the managed
		// constructor named by the type string.
		if (this.getClass () == DialogService_ServiceCustomButtonsDialog.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Dialogs.DialogService+ServiceCustomButtonsDialog, Ifs.Uma.UI.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { layoutId });
	}


	public android.app.Dialog onCreateDialog (android.os.Bundle savedInstanceState)
	{
		// The Dialog shown to the user is entirely built on the managed side.
		return n_onCreateDialog (savedInstanceState);
	}

	private native android.app.Dialog n_onCreateDialog (android.os.Bundle savedInstanceState);


	public void onCancel (android.content.DialogInterface dialog)
	{
		n_onCancel (dialog);
	}

	private native void n_onCancel (android.content.DialogInterface dialog);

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
