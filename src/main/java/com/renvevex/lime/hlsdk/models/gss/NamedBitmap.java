/*
 * Pairs a bitmap with a caption, the constructor taking the caption first; both fields are final
 * and the getters return them unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.graphics.Bitmap;

public class NamedBitmap
{
    public final Bitmap bitmap;
    public final String caption;

    public NamedBitmap(final String caption, final Bitmap bitmap)
    {
        this.bitmap = bitmap;
        this.caption = caption;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public String getCaption()
    {
        return caption;
    }

}
