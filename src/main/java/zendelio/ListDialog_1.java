/*
 * Subclass of InitializableDialog that repeats its pattern under its own managed type name. Class
 * loading registers it after the base class has registered itself. Each constructor runs the
 * matching base constructor, which requests no activation for this subclass, and then calls
 * TypeManager.Activate itself only if the object's class is exactly ListDialog_1. Its own private
 * refList holds references apart from the base class's list.
 */
package zendelio;

public abstract class ListDialog_1
	extends zendelio.InitializableDialog
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Ifs.Uma.UI.Dialogs.ListDialog`1, Ifs.Uma.UI.Android", ListDialog_1.class, __md_methods);
	}


	public ListDialog_1 ()
	{
		super ();
		if (getClass () == ListDialog_1.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Dialogs.ListDialog`1, Ifs.Uma.UI.Android", "", this, new java.lang.Object[] {  });
	}


	public ListDialog_1 (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == ListDialog_1.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Dialogs.ListDialog`1, Ifs.Uma.UI.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}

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
