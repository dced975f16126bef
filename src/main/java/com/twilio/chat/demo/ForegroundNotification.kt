package com.twilio.chat.demo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.mm.neopanicguard.neopg.R
import java.util.concurrent.atomic.AtomicInteger

/**
 * Notifications that must reach the user while the app is behind other apps: a chat message from
 * the other side, or a location service message. They go out on a high-importance channel with a
 * full-screen intent, so a locked or idle phone shows them at once.
 */
object ForegroundNotification {

    const val CHANNEL_ID = "com.dalbedor.fullscreen"

    // Every message gets its own id, so a second one does not replace the first unread.
    private val nextId = AtomicInteger(1000)

    /**
     * Creates (or renames) notification channel id. Channels exist from API 26; before that the
     * call does nothing.
     */
    @JvmStatic
    fun createChannel(context: Context, importance: Int, id: String, name: String, desc: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(id, name, importance)
        channel.description = desc
        manager.createNotificationChannel(channel)
    }

    /**
     * Shows message under the app's name. A tap, or the full-screen launch, runs intent; with no
     * intent it opens the app where the user left it. A null context (the app not started yet)
     * shows nothing.
     */
    @JvmStatic
    fun showFullscreenNotification(context: Context?, message: String?, intent: PendingIntent?) {
        val app = context?.applicationContext ?: return
        createChannel(app, NotificationManager.IMPORTANCE_HIGH, CHANNEL_ID,
                app.getString(R.string.fullscreen_channel_name),
                app.getString(R.string.fullscreen_channel_description))

        val builder = NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_action_notification)
                .setContentTitle(app.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)

        val action = intent ?: openAppIntent(app)
        if (action != null) {
            builder.setContentIntent(action)
            builder.setFullScreenIntent(action, true)
        }
        NotificationManagerCompat.from(app).notify(nextId.getAndIncrement(), builder.build())
    }

    /** The app's launcher screen, brought to front as it was; null when the app has none. */
    private fun openAppIntent(context: Context): PendingIntent? {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        launch.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        return PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
