package com.renvevex.libballyhooj.exceptions;

import org.caltetec.android.h;

/**
 * Turns an exception into the fault value that is sent back in answer to a call.
 */
public final class ExceptionMarshaller {
    private ExceptionMarshaller() {
    }

    /**
     * A BallyhooException keeps its code; any other exception becomes a generic fault.
     */
    public static Object dump(Exception e) {
        int code = e instanceof BallyhooException
                ? ((BallyhooException) e).getErrorCode()
                : BallyhooException.ERROR_CODE_GENERIC_EXCEPTION;
        return new h(e.getMessage() != null ? e.getMessage() : "", code);
    }
}
