/*
 * Java peer that lets managed code act as a connectivity listener. The static block registers its
 * method table with the runtime, and each listener callback forwards straight to a native method
 * implemented on the managed side. The reference list keeps objects added by the runtime reachable
 * for as long as this peer lives.
 */
package mono.com.renvevex.lime.hlsdk.core.android_util;

public class NetworkAndInternetStateManager_OnConnectivityListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager.OnConnectivityListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry lists the native method name, JNI signature, handler getter and invoker type,
		// separated by colons; the trailing empty string closes the list.
		__md_methods = 
			"n_onConnectivityLost:()V:GetOnConnectivityLostHandler:HelpLightning.SDK.Android.Binding.Android.Util.NetworkAndInternetStateManager/IOnConnectivityListenerInvoker, HLSDK.Android.Binding.Android.Util\n" +
			"n_onConnectivityRestored:()V:GetOnConnectivityRestoredHandler:HelpLightning.SDK.Android.Binding.Android.Util.NetworkAndInternetStateManager/IOnConnectivityListenerInvoker, HLSDK.Android.Binding.Android.Util\n" +
			"";
		mono.android.Runtime.register ("HelpLightning.SDK.Android.Binding.Android.Util.NetworkAndInternetStateManager+IOnConnectivityListenerImplementor, HLSDK.Android.Binding.Android.Util", NetworkAndInternetStateManager_OnConnectivityListenerImplementor.class, __md_methods);
	}

	public NetworkAndInternetStateManager_OnConnectivityListenerImplementor ()
	{
		super ();
		// Only activates a managed instance for this exact class, so subclasses handle their own
		// activation.
		if (getClass () == NetworkAndInternetStateManager_OnConnectivityListenerImplementor.class) {
			mono.android.TypeManager.Activate ("HelpLightning.SDK.Android.Binding.Android.Util.NetworkAndInternetStateManager+IOnConnectivityListenerImplementor, HLSDK.Android.Binding.Android.Util", "", this, new java.lang.Object[] {  });
		}
	}

	public void onConnectivityLost ()
	{
		n_onConnectivityLost ();
	}

	private native void n_onConnectivityLost ();


	public void onConnectivityRestored ()
	{
		n_onConnectivityRestored ();
	}

	private native void n_onConnectivityRestored ();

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
