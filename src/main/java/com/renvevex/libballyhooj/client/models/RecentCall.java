/*
 * Immutable record of one recent call, mapped from JSON keys through Gson's SerializedName names,
 * with value equality over every field.
 */
package com.renvevex.libballyhooj.client.models;

import com.google.gson.annotations.SerializedName;
import com.renvevex.libballyhooj.model.Callable;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

public class RecentCall {

    @SerializedName("callable")
    public final Callable callable;

    @SerializedName("is_outgoing")
    public final boolean outgoing;

    @SerializedName("start_time")
    public final Date startTime;

    @SerializedName("duration")
    public final int duration;

    @SerializedName("reason")
    public final String reason;

    @SerializedName("is_successful")
    public final boolean successful;

    /**
     * Arrays compare by identity, so tags gets Arrays.equals and Arrays.hashCode below rather than
     * the Objects helpers.
     */
    @SerializedName("tags")
    public final String[] tags;

    @SerializedName("call_id")
    public final String callId;

    @SerializedName("contact_token")
    public final String contactToken;

    /**
     * Stores each argument as given; the tags array is kept by reference, so later changes by the
     * caller show through getTags and alter equals and hashCode.
     */
    public RecentCall(Callable callable, boolean outgoing, Date startTime, int duration, String reason, boolean successful, String[] tags, String callId, String contactToken) {
        this.callable = callable;
        this.outgoing = outgoing;
        this.startTime = startTime;
        this.duration = duration;
        this.reason = reason;
        this.successful = successful;
        this.tags = tags;
        this.callId = callId;
        this.contactToken = contactToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        RecentCall that = (RecentCall) o;
        // Primitive fields are compared first with ==, then the nullable object fields with
        // Objects.equals, which treats two nulls as equal.
        return outgoing == that.outgoing && duration == that.duration && successful == that.successful && Objects.equals(callable, that.callable) && Objects.equals(startTime, that.startTime) && Objects.equals(reason, that.reason) && Arrays.equals(tags, that.tags) && Objects.equals(callId, that.callId) && Objects.equals(contactToken, that.contactToken);
    }

    @Override
    public int hashCode() {
        // tags is left out of Objects.hash, which would hash the array's identity, and mixed in by
        // content on the next line so equal records hash equally; two calls with separate but
        // identical tag arrays get the same hash.
        int result = Objects.hash(callable, outgoing, startTime, duration, reason, successful, callId, contactToken);
        result = 31 * result + Arrays.hashCode(tags);
        return result;
    }

    public String getCallId() {
        return callId;
    }

    public Callable getCallable() {
        return callable;
    }

    public String getContactToken() {
        return contactToken;
    }

    public int getDuration() {
        return duration;
    }

    public String getReason() {
        return reason;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public String[] getTags() {
        return tags;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
