/*
 * Checked exception carrying a numeric error code, which BallyhooExceptionDB matches against its
 * table of known codes.
 */
package com.renvevex.libballyhooj.exceptions;

public class BallyhooException extends Exception {

    public final static int ERROR_CODE_GENERIC_EXCEPTION = 100;

    public final int errorCode;

    /**
     * The message defaults to an empty string rather than null.
     */
    public BallyhooException(int errorCode) {
        this(errorCode, "");
    }

    public BallyhooException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
