/*
 * Java peer for a managed LinearLayout subclass run under Mono for Android. The static block
 * registers the managed type with the runtime, each constructor activates the managed counterpart
 * with its own signature, and refList keeps Java objects reachable for the managed side.
 */
package taltero;

public class MultiLineHeader
	extends android.widget.LinearLayout
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Empty method list, so no Java methods are forwarded to managed code.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Binds this Java class to the managed type named in the first string.
		mono.android.Runtime.register ("Ifs.Uma.Framework.UI.Controls.MultiLineHeader, Ifs.Uma.Framework.Android", MultiLineHeader.class, __md_methods);
	}


	public MultiLineHeader (android.content.Context p0)
	{
		super (p0);
		// Activation happens only for this exact class, so a subclass is not activated here as
		// this type.
		if (getClass () == MultiLineHeader.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Controls.MultiLineHeader, Ifs.Uma.Framework.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
	}


	public MultiLineHeader (android.content.Context p0, android.util.AttributeSet p1)
	{
		super (p0, p1);
		if (getClass () == MultiLineHeader.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Controls.MultiLineHeader, Ifs.Uma.Framework.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { p0, p1 });
	}


	public MultiLineHeader (android.content.Context p0, android.util.AttributeSet p1, int p2)
	{
		super (p0, p1, p2);
		if (getClass () == MultiLineHeader.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Controls.MultiLineHeader, Ifs.Uma.Framework.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1, p2 });
	}


	public MultiLineHeader (android.content.Context p0, android.util.AttributeSet p1, int p2, int p3)
	{
		super (p0, p1, p2, p3);
		if (getClass () == MultiLineHeader.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Controls.MultiLineHeader, Ifs.Uma.Framework.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1, p2, p3 });
	}

	/**
	 * Created lazily; holds strong references added through monodroidAddReference until they are
	 * cleared.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Empties the list but keeps it for reuse; does nothing if no reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}
