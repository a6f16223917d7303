// Stand-in for the XML-RPC library's fault value (org.caltetec.android.h): a fault string and code.
package org.caltetec.android;

public class h {
    private final String message;
    private final int code;

    public h(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String a() {
        return message;
    }

    public int b() {
        return code;
    }
}
