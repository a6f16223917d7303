/*
 * Interface that supplies an Android View together with a name.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.view.View;

public interface ViewProvider
{
    View getView();
    String getName();
}
