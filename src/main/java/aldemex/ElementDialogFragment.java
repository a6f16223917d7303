/*
 * Acts as the Java peer of a dialog fragment whose content view is built by managed code. Loading
 * the class registers the single onCreateView entry. Each constructor calls the superclass first
 * and then activates the managed object, unless the instance belongs to a subclass. Android's call
 * to onCreateView is forwarded unchanged, and the view the native method returns is handed back as
 * the fragment's view.
 */
package aldemex;

public class ElementDialogFragment
	extends zendelio.UmaResultDialog_1
	implements
		mono.android.IGCUserPeer
{

	public static final String __md_methods =
		"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n";

	// Binds the native methods of this class to their managed handlers.
	static {
		mono.android.Runtime.register ("Ifs.Uma.Framework.UI.Dialogs.ElementDialogFragment, Ifs.Uma.Framework.Android", ElementDialogFragment.class, __md_methods);
	}

	public ElementDialogFragment () {
		super ();
		if (getClass () == ElementDialogFragment.class) {
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Dialogs.ElementDialogFragment, Ifs.Uma.Framework.Android", "", this, new java.lang.Object[] {  });
		}
	}

	public ElementDialogFragment (int value) {
		// The int is passed to the superclass constructor unchanged and is passed again to the
		// managed constructor below.
		super (value);
		if (getClass () == ElementDialogFragment.class) {
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Dialogs.ElementDialogFragment, Ifs.Uma.Framework.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { value });
		}
	}


	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle)
	{
		return n_onCreateView (inflater, group, bundle);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created only on the first add, so a clear before any add finds null and does
		// nothing.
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
