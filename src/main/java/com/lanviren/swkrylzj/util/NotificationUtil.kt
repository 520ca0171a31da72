/*
 * Posts the node check failure as a high-priority notification that opens MainActivity when
 * tapped, and reports whether posting is permitted. The PendingIntent request code and the
 * notification share NODE_CHECK_NOTIFICATION_ID, so each new post replaces the previous one and a
 * cancel by that id removes it.
 */
package com.lanviren.swkrylzj.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.ui.MainActivity

object NotificationUtil {
    /** HomeFragment cancels this id once the failure has been shown in the app. */
    const val NODE_CHECK_NOTIFICATION_ID = 2001
    /**
     * A channel's importance cannot change once it exists, and a different id would create a
     * separate channel.
     */
    private const val NODE_CHECK_CHANNEL_ID = "YUNBAO_NODE_CHECK"

    /** Posting needs POST_NOTIFICATIONS from Android 13 on; below that it is always allowed. */
    fun hasNotificationPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * The lint warning is suppressed; this method does not call hasNotificationPermission itself.
     */
    @SuppressLint("MissingPermission")
    fun showNodeCheckFailedNotification(context: Context) {
        // Channels exist from Android 8. Creating one again with the same id does not reset it, so
        // running this on each post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NODE_CHECK_CHANNEL_ID, context.getString(R.string.node_check_channel_name), NotificationManager.IMPORTANCE_HIGH
            )
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        // FLAG_IMMUTABLE exists from API 23 and is required when targeting Android 12 and up;
        // UPDATE_CURRENT reuses the same PendingIntent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
        val openApp = PendingIntent.getActivity(
            context, NODE_CHECK_NOTIFICATION_ID,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags
        )
        val notification = NotificationCompat.Builder(context, NODE_CHECK_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_round)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.node_check_failed))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp)
            .build()
        // Tapping opens MainActivity in a new task, and setAutoCancel removes the notification.
        NotificationManagerCompat.from(context).notify(NODE_CHECK_NOTIFICATION_ID, notification)
    }
}
