package com.renvevex.libballyhooj;

/**
 * Joins the pieces of a session-state path, e.g. "participants/", id, "/video_effect".
 */
public final class PathBuilder {
    private PathBuilder() {
    }

    public static String build(String prefix, String id, String suffix) {
        return prefix + id + suffix;
    }
}
