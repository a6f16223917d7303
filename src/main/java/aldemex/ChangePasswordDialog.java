/*
 * Acts as the Java peer of a dialog whose view creation and cancel handling run in managed code.
 * Registration in the static block happens on class load, before onCreateView or onCancel can
 * reach their native counterparts. The constructors activate the managed object only when the
 * instance is exactly this class. refList holds objects handed to monodroidAddReference so they
 * stay reachable from Java until cleared.
 */
package aldemex;

public class ChangePasswordDialog
	extends zendelio.UmaResultDialog_1
	implements
		mono.android.IGCUserPeer
{

	public static final String __md_methods =
		"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
		"n_onCancel:(Landroid/content/DialogInterface;)V:GetOnCancel_Landroid_content_DialogInterface_Handler\n";

	// Binds the native methods of this class to their managed handlers.
	static {
		mono.android.Runtime.register ("Ifs.Uma.Framework.UI.Dialogs.ChangePasswordDialog, Ifs.Uma.Framework.Android", ChangePasswordDialog.class, __md_methods);
	}

	public ChangePasswordDialog () {
		super ();
		// For an instance of a subclass, getClass() returns the subclass, so this block is skipped
		// and no managed object is created here.
		if (getClass () == ChangePasswordDialog.class) {
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Dialogs.ChangePasswordDialog, Ifs.Uma.Framework.Android", "", this, new java.lang.Object[] {  });
		}
	}

	public ChangePasswordDialog (int value) {
		super (value);
		if (getClass () == ChangePasswordDialog.class) {
			// The type string names the managed parameter type that matches value, so the managed
			// constructor taking an int is chosen.
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Dialogs.ChangePasswordDialog, Ifs.Uma.Framework.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { value });
		}
	}


	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle)
	{
		return n_onCreateView (inflater, group, bundle);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle);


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
