/*
 * Saves and restores the current user as JSON under one shared-preferences key. set serialises
 * whatever UserInterface it gets, while get always reads the text back as an HLUser. The Context
 * is held weakly: once it is collected, set does nothing and get returns null.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.gson.DateTypeAdapter;
import com.renvevex.lime.hlsdk.misc.gson.SerializableTypeAdapter;
import com.renvevex.lime.hlsdk.misc.gson.UriTypeAdapter;
import com.renvevex.lime.hlsdk.models.HLUser;
import com.renvevex.lime.hlsdk.models.UserInterface;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Date;

import timber.log.Timber;

/**
 * Keeps the signed-in user in the SDK's preferences as JSON, so a restart finds it again.
 */
public class GaldrCurrentUserStore {
    private final WeakReference<Context> contextRef;
    /**
     * HLUser.id is declared Serializable, so Gson needs the registered adapter to write and read
     * it. Transient fields are left out of the JSON by Gson's defaults.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Serializable.class, SerializableTypeAdapter.INSTANCE)
            .registerTypeAdapter(Date.class, DateTypeAdapter.INSTANCE)
            .registerTypeAdapter(Uri.class, UriTypeAdapter.INSTANCE)
            .create();

    public GaldrCurrentUserStore(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    /**
     * Null when nothing is stored, the context is gone or the stored text can't be read.
     */
    public UserInterface get() {
        Context context = contextRef.get();
        if (context == null)
            return null;
        String json = SharedPrefsUtil.Companion.readSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_CURRENT_USER, (String) null);
        if (json == null)
            return null;
        try {
            // The JSON is always rebuilt as an HLUser, whatever implementation was saved.
            return gson.fromJson(json, HLUser.class);
        } catch (JsonParseException e) {
            Timber.e(e, "stored user unreadable");
            return null;
        }
    }

    /**
     * Null removes the stored user.
     */
    public void set(UserInterface user) {
        Context context = contextRef.get();
        if (context == null)
            return;
        // A null user deletes the key instead of storing a JSON null.
        if (user == null)
            SharedPrefsUtil.Companion.wipeSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_CURRENT_USER);
        else
            SharedPrefsUtil.Companion.saveSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_CURRENT_USER, gson.toJson(user));
    }
}
