/*
 * Saves and restores the permission strings as a string set in the SDK's preferences file. get and
 * set both copy the set, and both do nothing once the weakly held Context is collected.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;

import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the signed-in user's permissions in the SDK's preferences.
 */
public class GaldrPermissionsStore {
    private final WeakReference<Context> contextRef;

    public GaldrPermissionsStore(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    /**
     * Null when nothing is stored or the context is gone.
     */
    public Set<String> get() {
        Context context = contextRef.get();
        if (context == null)
            return null;
        Set<String> saved = context.getSharedPreferences(SharedPrefsUtil.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                .getStringSet(SharedPrefsUtil.SHARED_PREFS_USER_PERMISSIONS, null);
        // The copy is needed because the set returned by getStringSet must not be modified.
        return saved == null ? null : new HashSet<>(saved);
    }

    /**
     * Null removes the stored permissions.
     */
    public void set(Set<String> permissions) {
        Context context = contextRef.get();
        if (context == null)
            return;
        // Passing null to putStringSet removes the key. The copy keeps later changes to the
        // caller's set out of the stored one. apply updates memory at once and writes to disk
        // asynchronously.
        context.getSharedPreferences(SharedPrefsUtil.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit()
                .putStringSet(SharedPrefsUtil.SHARED_PREFS_USER_PERMISSIONS, permissions == null ? null : new HashSet<>(permissions))
                .apply();
    }
}
