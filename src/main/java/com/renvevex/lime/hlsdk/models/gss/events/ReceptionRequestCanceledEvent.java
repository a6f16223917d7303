/*
 * Event value carrying the user id of a canceled reception request.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

public class ReceptionRequestCanceledEvent {

	public final String userId;

	public ReceptionRequestCanceledEvent(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return this.userId;
	}
}
