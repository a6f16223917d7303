/*
 * Event value describing a rejected participant: its participant, session and user ids, the callee
 * name and the RejectedReason, each in a final field.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.RejectedReason;

public class ParticipantRejectedEvent {
	public final String participantId;
	public final String sessionId;
	public final String userId;
	public final String calleeName;
	public final RejectedReason reason;

	/**
	 * The arguments come in a different order from the fields, with reason placed before userId
	 * and calleeName, so swapped String arguments still compile and land in the wrong field.
	 */
	public ParticipantRejectedEvent(String participantId, String sessionId, String unusedValue,
									RejectedReason reason, String userId, String calleeName) {
		this.userId = userId;
		this.sessionId = sessionId;
		this.participantId = participantId;
		this.reason = reason;
		this.calleeName = calleeName;
	}

	public String getCalleeName() {
		return this.calleeName;
	}
	public String getParticipantId() {
		return this.participantId;
	}
	public RejectedReason getReason() {
		return this.reason;
	}
	public String getSessionId() {
		return this.sessionId;
	}
	public String getUserId() {
		return this.userId;
	}
}
