package com.renvevex.lime.hlsdk.client.model;

/**
 * An enumeration encapsulating the different reasons
 * a call returned unanswered.
 */
public enum NoAnswerReason {
    CALL_DECLINED(0),
    CALL_BUSY(1),
    CALL_NO_ANSWER_TIMEOUT(2),
    NO_EXPERTS_AVAILABLE(3);

    /**
     * code is set explicitly, so reordering the constants does not change it.
     */
    public final int code;

    NoAnswerReason(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
