/*
 * Base event pairing a video entry info with an optional error; the one-argument constructor
 * delegates with a null error, so getError() returns null for that form. The canceled and declined
 * request events extend it.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

/**
 * An object for passing session information,
 * optionally with an error.
 */
public class HLSessionEvent {
    public final HLVideoEntryInfo galdrVideoEntryInfo;
    public final Throwable error;

    public HLSessionEvent(final HLVideoEntryInfo info) {
        this(info, null);
    }

    public HLSessionEvent(final HLVideoEntryInfo info, final Throwable error) {
        this.galdrVideoEntryInfo = info;
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }

    public HLVideoEntryInfo getGaldrVideoEntryInfo() {
        return this.galdrVideoEntryInfo;
    }
}
