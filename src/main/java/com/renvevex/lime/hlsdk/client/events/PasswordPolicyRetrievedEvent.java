/*
 * Carries a retrieved password policy or, through SuccessOrErrorEvent, the error from a failed
 * retrieval.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.PasswordPolicy;
import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

/**
 * Posted after a password policy has been retrieved, or retrieval failed.
 */
public class PasswordPolicyRetrievedEvent extends SuccessOrErrorEvent {
    public PasswordPolicy policy;

    public PasswordPolicyRetrievedEvent(final PasswordPolicy policy) {
        this.policy = policy;
    }

    /**
     * The failure form leaves policy null, so getPolicy() returns null for it.
     */
    public PasswordPolicyRetrievedEvent(final Throwable error) {
        super(error);
    }

    public PasswordPolicy getPolicy() {
        return this.policy;
    }
}
