/*
 * Event value carrying the ReceptionUser behind a new reception request, in a final field.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.ReceptionUser;

public class ReceptionRequestedEvent {

	public final ReceptionUser user;

	public ReceptionRequestedEvent(ReceptionUser user) {
		this.user = user;
	}

	public ReceptionUser getUser() {
		return this.user;
	}
}
