/*
 * Immutable value holding a selected overlay's uid, owner id and on-screen rectangle.
 */
package com.renvevex.lime.hlsdk.controllers.qko

import android.graphics.RectF

data class QkoSelectedModel(
    val uid: String,
    val owner: String,
    val position: RectF,
)
