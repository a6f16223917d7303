package com.renvevex.lime.hlsdk.misc.theme;

import android.content.Context;

/**
 * Reads the name on each call, so a name set through the theme later is picked up.
 */
public class AppNameRepositoryImplementation implements AppNameRepository {
    private final Context context;

    public AppNameRepositoryImplementation(Context context) {
        this.context = context;
    }

    @Override
    public String getAppName() {
        return ThemeManager.getInstance().getAppName(context);
    }
}
