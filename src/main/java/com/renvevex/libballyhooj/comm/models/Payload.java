/*
 * Carries one typed value, optionally with input streams, alongside the BaseModel fields; the
 * value is fixed at construction.
 */
package com.renvevex.libballyhooj.comm.models;

import java.io.InputStream;

public class Payload<T> extends BaseModel {
    public final T value;

    public Payload(T value) {
        this.value = value;
    }

    public Payload(T value, InputStream[] streams) {
        this.value = value;
        this.streams = streams;
    }

    public T getValue() {
        return value;
    }
}
