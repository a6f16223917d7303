/*
 * Pairs a numeric code with a text message, both fixed at construction, on top of the shared
 * BaseModel fields.
 */
package com.renvevex.libballyhooj.comm.models;

public class StatusMessage extends BaseModel {

    public final Integer code;
    public final String message;

    public StatusMessage(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
