package com.renvevex.lime.hlsdk.models;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The permissions the server granted the signed-in user.
 */
public final class HLPermissions {
    private static final Set<String> permissions = Collections.synchronizedSet(new HashSet<>());

    private HLPermissions() {
    }

    public static boolean check(String permission) {
        return permissions.contains(permission);
    }

    public static void enable(String permission) {
        permissions.add(permission);
    }

    public static void reset() {
        permissions.clear();
    }

    /**
     * A copy, so callers may keep it while the permissions change.
     */
    public static Set<String> getPermissions() {
        synchronized (permissions) {
            return new HashSet<>(permissions);
        }
    }
}
