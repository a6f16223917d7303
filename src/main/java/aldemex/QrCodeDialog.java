/*
 * Acts as the Java peer of a QR code dialog whose view creation and state saving run in managed
 * code. Registration binds onCreateView and onSaveInstanceState to their handlers when the class
 * loads. State that the managed handler writes into the bundle during onSaveInstanceState is what
 * Android later supplies as the bundle argument to onCreateView when the dialog is recreated.
 * Constructors activate the managed peer for exact instances only.
 */
package aldemex;

public class QrCodeDialog
	extends zendelio.UmaResultDialog_1
	implements
		mono.android.IGCUserPeer
{

	public static final String __md_methods =
		"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
		"n_onSaveInstanceState:(Landroid/os/Bundle;)V:GetOnSaveInstanceState_Landroid_os_Bundle_Handler\n";

	// Binds the native methods of this class to their managed handlers.
	static {
		mono.android.Runtime.register ("Ifs.Uma.Framework.UI.Dialogs.QrCodeDialog, Ifs.Uma.Framework.Android", QrCodeDialog.class, __md_methods);
	}

	public QrCodeDialog () {
		super ();
		if (getClass () == QrCodeDialog.class) {
			// The empty signature string selects the parameterless managed constructor, with an
			// empty argument array to match.
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Dialogs.QrCodeDialog, Ifs.Uma.Framework.Android", "", this, new java.lang.Object[] {  });
		}
	}

	public QrCodeDialog (int value) {
		super (value);
		if (getClass () == QrCodeDialog.class) {
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Dialogs.QrCodeDialog, Ifs.Uma.Framework.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { value });
		}
	}


	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle)
	{
		return n_onCreateView (inflater, group, bundle);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle);


	public void onSaveInstanceState (android.os.Bundle bundle)
	{
		// The native method returns nothing, so saving works only through what the managed handler
		// puts into the given bundle.
		n_onSaveInstanceState (bundle);
	}

	private native void n_onSaveInstanceState (android.os.Bundle bundle);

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
