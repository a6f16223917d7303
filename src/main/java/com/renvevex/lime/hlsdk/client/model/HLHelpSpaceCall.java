/*
 * Help-space call request that holds a URL and always reports Type.HELP_SPACE.
 */
package com.renvevex.lime.hlsdk.client.model;

public class HLHelpSpaceCall extends HLAbstractCall {
    public final String url;

    /**
     * Defaults to not starting in mini view.
     */
    public HLHelpSpaceCall(final String url) {
        this(url, false);
    }

    public HLHelpSpaceCall(final String url, final boolean startCallInMiniView) {
        super(startCallInMiniView);
        this.url = url;
    }

    @Override
    public Type getCallType() {
        return Type.HELP_SPACE;
    }

    public String getUrl() {
        return url;
    }
}
