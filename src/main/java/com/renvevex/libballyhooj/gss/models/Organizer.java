/*
 * A plain holder with public final fields; id is typed Object, so callers must check its runtime
 * type, and enabled may be null.
 */
package com.renvevex.libballyhooj.gss.models;

public class Organizer {

    public final Object id;
    public final String name;
    public final String recordingPolicy;
    public final Boolean enabled;

    public Organizer(Object id, String name, String recordingPolicy, Boolean enabled) {
        this.id = id;
        this.name = name;
        this.recordingPolicy = recordingPolicy;
        this.enabled = enabled;
    }
}
