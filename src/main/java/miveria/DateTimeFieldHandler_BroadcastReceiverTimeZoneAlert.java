/*
 * Bridges an Android broadcast receiver to a managed Mono type: the static block registers the
 * native onReceive binding, the constructor activates the managed peer, and every received
 * broadcast is forwarded unchanged to that managed code.
 */
package miveria;

public class DateTimeFieldHandler_BroadcastReceiverTimeZoneAlert
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry is a method name, JNI signature and managed handler, separated by colons, one
		// per newline-terminated line.
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Ifs.Uma.UI.Fields.DateTimeFieldHandler+BroadcastReceiverTimeZoneAlert, Ifs.Uma.UI.Android", DateTimeFieldHandler_BroadcastReceiverTimeZoneAlert.class, __md_methods);
	}


	public DateTimeFieldHandler_BroadcastReceiverTimeZoneAlert ()
	{
		super ();
		// Only the exact class activates its managed peer here; a subclass constructor runs its
		// own activation instead.
		if (getClass () == DateTimeFieldHandler_BroadcastReceiverTimeZoneAlert.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.UI.Fields.DateTimeFieldHandler+BroadcastReceiverTimeZoneAlert, Ifs.Uma.UI.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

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
