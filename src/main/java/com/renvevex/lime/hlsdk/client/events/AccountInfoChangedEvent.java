package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.Account;

/**
 * An event posted when the client account
 * info changes.
 */
public class AccountInfoChangedEvent {
    /**
     * The account is stored exactly as passed, with no null check, so the getter may return null.
     */
    public final Account account;

    public AccountInfoChangedEvent(final Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return this.account;
    }
}
