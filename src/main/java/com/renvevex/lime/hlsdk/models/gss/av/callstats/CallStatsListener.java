/*
 * Receives a call's profile together with its stats summary.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats;

import com.helplightning.camera.CallProfile;

public interface CallStatsListener {
    void onCallStats(CallProfile profile, StatsSummary summary);
}
