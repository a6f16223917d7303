/*
 * Integer status constants: zero for no status, plus three error codes.
 */
package com.renvevex.lime.hlsdk.models.gss;

public final class CallStatusCodes {
    public static final int STATUS_NONE = 0;

    public static final int ERROR_CODE_PRIMARY = 16;
    public static final int ERROR_CODE_SECONDARY = 12;
    public static final int ERROR_CODE_TERTIARY = 13;
}
