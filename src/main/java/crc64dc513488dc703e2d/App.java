/*
 * Forwards the Application's onCreate to the native n_onCreate listed in __md_methods. Objects
 * passed to monodroidAddReference stay referenced from refList, which is created on first use,
 * until monodroidClearReferences empties it. While the list has never been made, that call does
 * nothing.
 */
package crc64dc513488dc703e2d;

public class App
	extends android.app.Application
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:()V:GetOnCreateHandler\n" +
			"";
	}


	@Override
	public void onCreate ()
	{
		n_onCreate ();
	}

	private native void n_onCreate ();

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
