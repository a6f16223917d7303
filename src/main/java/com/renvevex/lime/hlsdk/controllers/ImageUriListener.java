/*
 * Callback contract that receives the Uri of a selected image.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.net.Uri;

public interface ImageUriListener {
    void onImageSelected(Uri uri);
}
