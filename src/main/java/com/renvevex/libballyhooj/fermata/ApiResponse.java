/*
 * Wraps the raw reply bytes; getText decodes them as UTF-8 on each call, building a new String
 * every time.
 */
package com.renvevex.libballyhooj.fermata;

import java.nio.charset.StandardCharsets;

/**
 * The body of a successful REST reply.
 */
public class ApiResponse {

    private final byte[] data;

    public ApiResponse(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String getText() {
        return new String(data, StandardCharsets.UTF_8);
    }
}
