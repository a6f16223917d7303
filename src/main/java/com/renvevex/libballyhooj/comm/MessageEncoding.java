/*
 * Lists the body encodings a message can declare, each with the name used in the Encoding header
 * and the charset for its text.
 */
package com.renvevex.libballyhooj.comm;

public enum MessageEncoding {
    TEXT("text", "UTF-8"),
    DEFLATE("deflate", "UTF-8");

    public static final String DEFAULT_CHARSET = "UTF-8";
    public static final MessageEncoding DEFAULT_ENCODING = DEFLATE;

    private final String encoding;
    private final String charset;

    /**
     * A null name gives DEFLATE, and names match ignoring case, so "Text" gives TEXT; an unknown
     * name returns null.
     */
    public static MessageEncoding getEncoding(String encoding) {
        if (encoding == null) {
            return DEFAULT_ENCODING;
        }
        for (MessageEncoding msgEnc : MessageEncoding.values()) {
            if (msgEnc.encoding.equalsIgnoreCase(encoding)) {
                return msgEnc;
            }
        }
        return null;
    }

    public String getEncoding() {
        return encoding;
    }

    MessageEncoding(String encoding, String charset) {
        this.encoding = encoding;
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }
}
