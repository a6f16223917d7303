/*
 * Event value carrying the CallEndReason a call finished with, held in a final field.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

public class CallFinishedEvent {

	public final CallEndReason callEndReason;

	public CallFinishedEvent(CallEndReason callEndReason) {
		this.callEndReason = callEndReason;
	}

	public CallEndReason getCallEndReason() {
		return this.callEndReason;
	}
}
