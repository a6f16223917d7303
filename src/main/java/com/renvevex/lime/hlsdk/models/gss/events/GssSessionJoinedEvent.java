/*
 * Event value reporting whether joining a GSS session succeeded, with the Throwable behind a
 * failure; the is-methods classify that failure through BallyhooExceptionDB.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;

public class GssSessionJoinedEvent {

    public final boolean successful;
    public final Throwable throwable;

    public GssSessionJoinedEvent(boolean successful, Throwable throwable) {
        this.successful = successful;
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return this.throwable;
    }
    /**
     * False for a successful join or a missing throwable, so true always means a failed join whose
     * error BallyhooExceptionDB marks as schema-invalid; isSessionUserExceeded follows the same
     * rule.
     */
    public boolean isSchemaInvalid() {
        return (!this.isSuccessful() && this.getThrowable() != null &&
                BallyhooExceptionDB.isSchemaInvalidException(this.getThrowable()));
    }
    public boolean isSessionUserExceeded() {
        return (!this.isSuccessful() && this.getThrowable() != null &&
                BallyhooExceptionDB.isSessionUserExceededException(this.getThrowable()));
    }
    public boolean isSuccessful() {
        return this.successful;
    }
}
