/*
 * Immutable event describing a declined video request: who declined, in which session, for which
 * request and user, and a message. The constructor takes the reason as a raw integer code and maps
 * it to a NoAnswerReason once, so readers only ever see the enum.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;

import java.io.Serializable;

public class SessionVideoRequestDeclinedEvent {

    public final Serializable userId;
    public final String galdrSessionId;
    public final String declinerId;
    public final String declinerName;
    public final String requestId;
    public final NoAnswerReason reason;
    public final String message;

    public SessionVideoRequestDeclinedEvent(Serializable userId, String galdrSessionId, String declinerId,
    String declinerName, String requestId, int reason, String message){
        this.userId = userId;
        this.galdrSessionId = galdrSessionId;
        this.declinerId = declinerId;
        this.declinerName = declinerName;
        this.requestId = requestId;
        NoAnswerReason r;
        // Codes 0 to 3 map to declined, busy, no-answer timeout and no experts available; any
        // other code, such as -1 or 7, also falls back to CALL_BUSY, so busy can mean either code
        // 1 or an unknown code.
        switch (reason) {
            case 0:
                r = NoAnswerReason.CALL_DECLINED;
                break;
            case 1:
                r = NoAnswerReason.CALL_BUSY;
                break;
            case 2:
                r = NoAnswerReason.CALL_NO_ANSWER_TIMEOUT;
                break;
            case 3:
                r = NoAnswerReason.NO_EXPERTS_AVAILABLE;
                break;
            default:
                r = NoAnswerReason.CALL_BUSY;
                break;
        }
        this.reason = r;
        this.message = message;
    }

    public String getDeclinerId() {
        return declinerId;
    }

    public String getDeclinerName() {
        return declinerName;
    }

    public String getGaldrSessionId() {
        return galdrSessionId;
    }

    public String getMessage() {
        return message;
    }

    public NoAnswerReason getReason() {
        return reason;
    }

    public String getRequestId() {
        return requestId;
    }

    public Serializable getUserId() {
        return userId;
    }
}
