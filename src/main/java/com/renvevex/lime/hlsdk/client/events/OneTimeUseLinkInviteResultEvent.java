/*
 * Result of sending a one-time-use link invite, paired with an integer error code where 0 means
 * success; the single-argument constructor assumes 0.
 */
package com.renvevex.lime.hlsdk.client.events;

import android.text.TextUtils;

import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;

/**
 * An event posted with basic information about the
 * sending of an OTULI.
 */
public class OneTimeUseLinkInviteResultEvent {
    public final OneTimeUseLinkInviteResult result;
    public final int errorCode;

    public OneTimeUseLinkInviteResultEvent(final OneTimeUseLinkInviteResult result) {
        this(result, 0);
    }

    public OneTimeUseLinkInviteResultEvent(final OneTimeUseLinkInviteResult result, final int errorCode) {
        this.result = result;
        this.errorCode = errorCode;
    }

    /**
     * Prefers the phone number and falls back to the email; for example, an empty phone with a
     * non-empty email yields the email, while a null result or both values empty yields an empty
     * string rather than null.
     */
    public String getCurrentInviteDestination() {
        if (result != null) {
            if (!TextUtils.isEmpty(result.getPhoneNumber())) {
                return result.getPhoneNumber();
            } else if (!TextUtils.isEmpty(result.getEmail())) {
                return result.getEmail();
            }
        }

        return "";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public OneTimeUseLinkInviteResult getResult() {
        return result;
    }

    public boolean wasSuccessful() {
        return this.errorCode == 0;
    }
}
