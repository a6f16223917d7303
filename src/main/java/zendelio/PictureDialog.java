/*
 * Picture dialog whose view creation, creation, state saving and cancel handling are carried out
 * by a managed Mono peer. It extends the shared result dialog base, and its own onCancel override
 * sends cancels to this class's native binding rather than the base's. Class loading registers the
 * four bindings before any instance exists, and the constructors then activate the managed peer.
 */
package zendelio;

public class PictureDialog
	extends zendelio.UmaResultDialog_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onSaveInstanceState:(Landroid/os/Bundle;)V:GetOnSaveInstanceState_Landroid_os_Bundle_Handler\n" +
			"n_onCancel:(Landroid/content/DialogInterface;)V:GetOnCancel_Landroid_content_DialogInterface_Handler\n" +
			"";
		mono.android.Runtime.register ("Ifs.Uma.UI.Dialogs.PictureDialog, Ifs.Uma.UI.Android", PictureDialog.class, __md_methods);
	}


	public PictureDialog ()
	{
		super ();
		// Constructing a PictureDialog runs the UmaResultDialog_1 constructor first, whose class
		// check fails because getClass returns PictureDialog, so that level skips activation and
		// it happens once, here.
		if (getClass () == PictureDialog.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Dialogs.PictureDialog, Ifs.Uma.UI.Android", "", this, new java.lang.Object[] {  });
	}


	public PictureDialog (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == PictureDialog.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Dialogs.PictureDialog, Ifs.Uma.UI.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState)
	{
		// Returns whatever view the managed handler builds for the dialog body; inflater,
		// container and saved state are passed on unchanged.
		return n_onCreateView (inflater, container, savedInstanceState);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState);


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	@Override
	public void onSaveInstanceState (android.os.Bundle outState)
	{
		// The managed handler writes into outState; this override does not call the superclass
		// version itself.
		n_onSaveInstanceState (outState);
	}

	private native void n_onSaveInstanceState (android.os.Bundle outState);


	@Override
	public void onCancel (android.content.DialogInterface dialog)
	{
		n_onCancel (dialog);
	}

	private native void n_onCancel (android.content.DialogInterface dialog);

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
