/*
 * Immutable result of a one-time-use link invite: whether the invitee is a registered user, a
 * status code for each of the email and SMS invites, and the address and number used.
 */
package com.renvevex.libballyhooj.client.models;

public class OneTimeUseLinkInviteResult {

    /**
     * Status codes for the two invite status fields; nothing here checks that a status holds one
     * of them.
     */
    public static final int SUCCEEDED = 0;
    public static final int IGNORED = 1;

    public final boolean registeredUser;
    public final int emailInviteStatus;
    public final int smsInviteStatus;
    public final String email;
    public final String phoneNumber;

    public OneTimeUseLinkInviteResult(boolean registeredUser, int emailInviteStatus, int smsInviteStatus, String email, String phoneNumber) {
        this.registeredUser = registeredUser;
        this.emailInviteStatus = emailInviteStatus;
        this.smsInviteStatus = smsInviteStatus;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public boolean isRegisteredUser() {
        return registeredUser;
    }

    public int getEmailInviteStatus() {
        return emailInviteStatus;
    }

    public int getSmsInviteStatus() {
        return smsInviteStatus;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
