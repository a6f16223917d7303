/*
 * Dialog fragment whose dialog creation, resume and view teardown all run in a managed Mono peer.
 * Class loading registers the three native bindings, each constructor activates the matching
 * managed constructor, and each lifecycle override passes its arguments straight through,
 * returning the managed dialog from onCreateDialog.
 */
package miveria;

public class LargeTextHandler_EditTextFragment
	extends androidx.appcompat.app.AppCompatDialogFragment
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreateDialog:(Landroid/os/Bundle;)Landroid/app/Dialog;:GetOnCreateDialog_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onDestroyView:()V:GetOnDestroyViewHandler\n" +
			"";
		mono.android.Runtime.register ("Ifs.Uma.UI.Fields.LargeTextHandler+EditTextFragment, Ifs.Uma.UI.Android", LargeTextHandler_EditTextFragment.class, __md_methods);
	}


	public LargeTextHandler_EditTextFragment ()
	{
		super ();
		if (getClass () == LargeTextHandler_EditTextFragment.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Fields.LargeTextHandler+EditTextFragment, Ifs.Uma.UI.Android", "", this, new java.lang.Object[] {  });
	}


	public LargeTextHandler_EditTextFragment (int contentLayoutId)
	{
		super (contentLayoutId);
		// The type string names the managed parameter list, so the int layout id arrives as a
		// managed integer; the no-argument constructor passes an empty list instead.
		if (getClass () == LargeTextHandler_EditTextFragment.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Fields.LargeTextHandler+EditTextFragment, Ifs.Uma.UI.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public android.app.Dialog onCreateDialog (android.os.Bundle savedInstanceState)
	{
		return n_onCreateDialog (savedInstanceState);
	}

	private native android.app.Dialog n_onCreateDialog (android.os.Bundle savedInstanceState);


	@Override
	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	@Override
	public void onDestroyView ()
	{
		n_onDestroyView ();
	}

	private native void n_onDestroyView ();

	/**
	 * Holds objects added through monodroidAddReference so they stay reachable from this peer; the
	 * list is created on the first add and only emptied, not dropped, on clear.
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
