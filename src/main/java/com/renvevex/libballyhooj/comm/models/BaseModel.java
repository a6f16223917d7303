/*
 * Shared base for the messages carried by the comm layer: a timestamp, a priority defaulting to 5,
 * id and tag arrays, attached input streams and a map of extras. Subclasses set their own fields
 * in constructors and leave these to the public fields, setters and getters; the arrays start
 * empty, not null.
 */
package com.renvevex.libballyhooj.comm.models;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public abstract class BaseModel {
    /**
     * Extra key whose presence hasStreamId tests; it is already lower case, so it survives
     * putExtra's lower-casing.
     */
    public static final String STREAM_ID_KEY = "stream-id";
    public static final String RELAY_KEY = "relay";
    public long timestamp;

    public HashMap<String, Object> extras = new HashMap<>();

    public InputStream[] streams = new InputStream[0];

    public Integer priority = 5;

    public Integer[] ids = new Integer[0];

    public String[] tags = new String[0];

    public void putExtra(String key, Object value) {
        // Keys are lower-cased on the way in but getExtra looks them up as given, so reads match
        // only lower-case keys; a null key throws NullPointerException.
        extras.put(key.toLowerCase(), value);
    }

    public String[] getTags() {
        return tags;
    }

    /**
     * Bytes each stream still holds, as far as the stream can tell.
     */
    public Long[] getSizes() {
        Long[] sizes = new Long[streams.length];
        for (int i = 0; i < streams.length; i++) {
            try {
                sizes[i] = (long) streams[i].available();
            } catch (IOException e) {
                // A stream that fails to report counts as 0, so one bad stream does not lose the
                // sizes of the others.
                sizes[i] = 0L;
            }
        }
        return sizes;
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public void logExtras(String tag) {
        StringBuilder builder = new StringBuilder(tag + "\n");
        HashMap<String, Object> extras = getExtras();
        for (Map.Entry<String, Object> entry : extras.entrySet()) {
            builder.append(entry.getKey())
                    .append(" ")
                    .append(entry.getValue())
                    .append("\n");
        }
        Timber.d(builder.toString());
    }

    public HashMap<String, Object> getExtras() {
        // Returns a copy, so logExtras and other callers cannot change the model's map through it;
        // the values themselves are shared.
        return new HashMap<>(extras);
    }

    public void setStreams(InputStream[] streams) {
        this.streams = streams;
    }

    // Accepts priorities in the range 0..15 only.
    public boolean setPriority(Integer level) {
        // A null level throws NullPointerException on unboxing; an out-of-range level leaves the
        // current priority untouched.
        if (level < 0 || level > 15) {
            return false;
        }
        this.priority = level;
        return true;
    }

    public void setTimestamp(long value) {
        timestamp = value;
    }

    public InputStream[] getStreams() {
        return streams;
    }

    public Integer getPriority() {
        return priority;
    }

    public Integer[] getIds() {
        return ids;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasStreams() {
        return streams != null && streams.length > 0;
    }

    public boolean isStreaming() {
        return this.hasStreams();
    }

    public boolean hasStreamId() {
        return this.getExtra(BaseModel.STREAM_ID_KEY) != null;
    }
}
