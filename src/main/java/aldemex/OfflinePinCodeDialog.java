/*
 * Acts as the Java peer of a PIN-entry dialog whose view building and post-creation setup run in
 * managed code. Android calls onCreateView first and then onViewCreated with the view it returned,
 * so the managed side builds the layout in the first step and can wire it up in the second. Both
 * calls pass through native methods bound by the static registration. refList keeps Java
 * references alive for the managed side.
 */
package aldemex;

public class OfflinePinCodeDialog
	extends zendelio.UmaResultDialog_1
	implements
		mono.android.IGCUserPeer
{

	/**
	 * There are two entries, one for each private native method below; a name or signature that
	 * does not match leaves that method unbound.
	 */
	public static final String __md_methods =
		"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
		"n_onViewCreated:(Landroid/view/View;Landroid/os/Bundle;)V:GetOnViewCreated_Landroid_view_View_Landroid_os_Bundle_Handler\n";

	// Binds the native methods of this class to their managed handlers.
	static {
		mono.android.Runtime.register ("Ifs.Uma.Framework.UI.Dialogs.OfflinePinCodeDialog, Ifs.Uma.Framework.Android", OfflinePinCodeDialog.class, __md_methods);
	}

	public OfflinePinCodeDialog () {
		super ();
		if (getClass () == OfflinePinCodeDialog.class) {
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Dialogs.OfflinePinCodeDialog, Ifs.Uma.Framework.Android", "", this, new java.lang.Object[] {  });
		}
	}

	public OfflinePinCodeDialog (int value) {
		super (value);
		if (getClass () == OfflinePinCodeDialog.class) {
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Dialogs.OfflinePinCodeDialog, Ifs.Uma.Framework.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { value });
		}
	}


	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle)
	{
		return n_onCreateView (inflater, group, bundle);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle);


	public void onViewCreated (android.view.View view, android.os.Bundle bundle)
	{
		// The view argument is the one onCreateView returned, and the bundle is the same saved
		// state given to that call, or null on a first creation.
		n_onViewCreated (view, bundle);
	}

	private native void n_onViewCreated (android.view.View view, android.os.Bundle bundle);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it allocated, so later adds reuse it without another
		// null check taking effect.
		if (refList != null)
			refList.clear ();
	}
}
