/*
 * Builds the notification shown while a call runs, and creates its low-importance channel when the
 * channel is missing.
 */
package com.renvevex.lime.hlsdk.misc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.renvevex.lime.hlsdk.R

private const val CALL_CHANNEL_ID = "in_call"

/**
 * The ongoing-call notification of the call service; a tap brings back the activity passed as
 * context (the call screen).
 */
fun getNotification(context: Context, appName: String): Notification {
    // Notification channels exist only from Android O (API 26). On older releases
    // NotificationCompat ignores the channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Checking first means the channel keeps the name it got on first creation, even if a
        // later call passes another appName.
        if (manager.getNotificationChannel(CALL_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CALL_CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW)
            )
        }
    }
    // Targets the concrete class of context. SINGLE_TOP and REORDER_TO_FRONT bring an existing
    // instance forward instead of stacking a new one.
    val intent = Intent(context, context.javaClass)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    // Request code 0 with no update flag reuses one PendingIntent for equal intents; Android 12
    // and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
    val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    return NotificationCompat.Builder(context, CALL_CHANNEL_ID)
        .setSmallIcon(R.drawable.hltheme_ic_phone_end)
        .setContentTitle(appName)
        .setContentIntent(pendingIntent)
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .build()
}
