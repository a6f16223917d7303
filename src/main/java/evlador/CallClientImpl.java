/*
 * Java-side peer that lets a managed Mono object serve as the SDK's client delegate. Each public
 * delegate method passes its arguments unchanged to a matching private native method. The static
 * block binds those native methods to managed handlers when the class loads. Creating an instance
 * from Java activates the managed peer. monodroidAddReference and monodroidClearReferences keep
 * Java objects alive on behalf of that peer.
 */
package evlador;

public class CallClientImpl
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.renvevex.lime.hlsdk.client.HLClientDelegate
{
	public static final String __md_methods;
	static {
		// Each newline-ended entry gives the native method name, its JNI signature, the managed
		// handler getter, and the managed type and assembly that supply the handler. The final
		// empty string closes the list. Every n_ method declared below needs an entry here with
		// the same name and signature, or that native method is left unbound.
		__md_methods = 
			"n_isMinimizeCallEnabled:()Z:GetIsMinimizeCallEnabledHandler:HelpLightning.SDK.Android.Binding.IHLClientDelegateInvoker, HLSDK.Android.Binding.Core\n" +
			"n_isShareKnowledgeEnabled:()Z:GetIsShareKnowledgeEnabledHandler:HelpLightning.SDK.Android.Binding.IHLClientDelegateInvoker, HLSDK.Android.Binding.Core\n" +
			"n_isShareQuickKnowledgeEnabled:()Z:GetIsShareQuickKnowledgeEnabledHandler:HelpLightning.SDK.Android.Binding.IHLClientDelegateInvoker, HLSDK.Android.Binding.Core\n" +
			"n_onCallEnded:(Lcom/renvevex/lime/hlsdk/client/HLCall;Ljava/lang/String;)V:GetOnCallEnded_Lcom_renvevex_lime_hlsdk_client_HLCall_Ljava_lang_String_Handler:HelpLightning.SDK.Android.Binding.IHLClientDelegateInvoker, HLSDK.Android.Binding.Core\n" +
			"n_onInviteThirdParticipant:()V:GetOnInviteThirdParticipantHandler:HelpLightning.SDK.Android.Binding.IHLClientDelegateInvoker, HLSDK.Android.Binding.Core\n" +
			"n_onScreenCaptured:(Lcom/renvevex/lime/hlsdk/client/HLCall;Landroid/graphics/Bitmap;)V:GetOnScreenCaptured_Lcom_renvevex_lime_hlsdk_client_HLCall_Landroid_graphics_Bitmap_Handler:HelpLightning.SDK.Android.Binding.IHLClientDelegateInvoker, HLSDK.Android.Binding.Core\n" +
			"n_onSelectKnowledgeQuickOverlay:()V:GetOnSelectKnowledgeQuickOverlayHandler:HelpLightning.SDK.Android.Binding.IHLClientDelegateInvoker, HLSDK.Android.Binding.Core\n" +
			"n_onShareKnowledge:()V:GetOnShareKnowledgeHandler:HelpLightning.SDK.Android.Binding.IHLClientDelegateInvoker, HLSDK.Android.Binding.Core\n" +
			"";
		// Runs once when the class is loaded, so the native methods are bound before any instance
		// can call them.
		mono.android.Runtime.register ("HelpLightning.SDK.Android.CallClientImpl, HLSDK.Android", CallClientImpl.class, __md_methods);
	}


	public CallClientImpl ()
	{
		super ();
		// Only an instance of exactly this class activates its managed peer here; a Java subclass
		// fails the check and must do its own activation. The empty type string selects the
		// managed parameterless constructor.
		if (this.getClass () == CallClientImpl.class)
			mono.android.TypeManager.Activate ("HelpLightning.SDK.Android.CallClientImpl, HLSDK.Android", "", this, new java.lang.Object[] {  });
	}


	public boolean isMinimizeCallEnabled ()
	{
		// The result comes entirely from the managed handler; there is no Java-side default.
		return n_isMinimizeCallEnabled ();
	}

	private native boolean n_isMinimizeCallEnabled ();


	public boolean isShareKnowledgeEnabled ()
	{
		return n_isShareKnowledgeEnabled ();
	}

	private native boolean n_isShareKnowledgeEnabled ();


	public boolean isShareQuickKnowledgeEnabled ()
	{
		return n_isShareQuickKnowledgeEnabled ();
	}

	private native boolean n_isShareQuickKnowledgeEnabled ();


	public void onCallEnded (com.renvevex.lime.hlsdk.client.HLCall call, java.lang.String text)
	{
		// Both arguments, null included, go to the managed side as they are.
		n_onCallEnded (call, text);
	}

	private native void n_onCallEnded (com.renvevex.lime.hlsdk.client.HLCall call, java.lang.String text);


	public void onInviteThirdParticipant ()
	{
		n_onInviteThirdParticipant ();
	}

	private native void n_onInviteThirdParticipant ();


	public void onScreenCaptured (com.renvevex.lime.hlsdk.client.HLCall call, android.graphics.Bitmap bitmap)
	{
		n_onScreenCaptured (call, bitmap);
	}

	private native void n_onScreenCaptured (com.renvevex.lime.hlsdk.client.HLCall call, android.graphics.Bitmap bitmap);


	public void onSelectKnowledgeQuickOverlay ()
	{
		n_onSelectKnowledgeQuickOverlay ();
	}

	private native void n_onSelectKnowledgeQuickOverlay ();


	public void onShareKnowledge ()
	{
		n_onShareKnowledge ();
	}

	private native void n_onShareKnowledge ();

	/**
	 * Created on the first add; keeps every added object reachable from this instance until it is
	 * cleared.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// No duplicate check: adding the same object twice stores it twice.
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Does nothing if nothing was ever added; clearing keeps the list allocated for later
		// adds.
		if (refList != null)
			refList.clear ();
	}
}
