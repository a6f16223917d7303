/*
 * Acts as the Java peer of a tree dialog built on a list dialog, with the whole fragment lifecycle
 * handled in managed code. Android calls onCreate, onCreateView and onViewCreated in that order,
 * and later onDestroyView and then onDestroy; each override passes its arguments straight to a
 * native method bound at class load. dismiss and onCancel are forwarded the same way, so closing
 * behaviour is also decided in managed code. refList keeps Java objects reachable for the managed
 * peer.
 */
package gardatix;

public class TreeDialog
	extends zendelio.ListDialog_1
	implements
		mono.android.IGCUserPeer
{

	/**
	 * There are seven entries, one per private native method below, each in the form name:JNI
	 * signature:handler getter.
	 */
	public static final String __md_methods =
		"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
		"n_onDestroy:()V:GetOnDestroyHandler\n" +
		"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
		"n_onViewCreated:(Landroid/view/View;Landroid/os/Bundle;)V:GetOnViewCreated_Landroid_view_View_Landroid_os_Bundle_Handler\n" +
		"n_onDestroyView:()V:GetOnDestroyViewHandler\n" +
		"n_dismiss:()V:GetDismissHandler\n" +
		"n_onCancel:(Landroid/content/DialogInterface;)V:GetOnCancel_Landroid_content_DialogInterface_Handler\n";

	// Binds the native methods of this class to their managed handlers.
	static {
		mono.android.Runtime.register ("Ifs.Uma.Framework.UI.Trees.TreeDialog, Ifs.Uma.Framework.Android", TreeDialog.class, __md_methods);
	}

	public TreeDialog () {
		super ();
		if (getClass () == TreeDialog.class) {
			// The check fails for subclass instances, so this constructor activates the managed
			// tree dialog only when the object is exactly this class.
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Trees.TreeDialog, Ifs.Uma.Framework.Android", "", this, new java.lang.Object[] {  });
		}
	}

	public TreeDialog (int value) {
		super (value);
		if (getClass () == TreeDialog.class) {
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Trees.TreeDialog, Ifs.Uma.Framework.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { value });
		}
	}


	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle)
	{
		return n_onCreateView (inflater, group, bundle);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle);


	public void onViewCreated (android.view.View view, android.os.Bundle bundle)
	{
		n_onViewCreated (view, bundle);
	}

	private native void n_onViewCreated (android.view.View view, android.os.Bundle bundle);


	public void onDestroyView ()
	{
		n_onDestroyView ();
	}

	private native void n_onDestroyView ();


	public void dismiss ()
	{
		// This override does not call super.dismiss() itself, so whether the base dismissal runs
		// depends on the managed handler.
		n_dismiss ();
	}

	private native void n_dismiss ();


	public void onCancel (android.content.DialogInterface dialog)
	{
		// The interface passed in is the dialog being cancelled, and it is handed on to the
		// managed handler unchanged.
		n_onCancel (dialog);
	}

	private native void n_onCancel (android.content.DialogInterface dialog);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is allocated lazily on the first added reference, and duplicates are kept
		// because an ArrayList does not filter them.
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
