/*
 * Shows a notification whose title and body come from the extras of the Intent that starts the
 * service. onStartCommand passes any non-null Intent to createNotification. That method makes sure
 * the channel exists, builds a tap action that reopens an activity, and posts the notification
 * under one fixed ID. The service cannot be bound and keeps no state between starts.
 */
package com.mm.neopanicguard.neopg.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.BaseActivity
import com.mm.neopanicguard.neopg.activity.SplashActivity_
import com.mm.neopanicguard.neopg.cache.Session
import com.twilio.chat.demo.ForegroundNotification

const val MEETING_NOTIFICATION_CHANNEL_ID = "com.dalbedor.meetingnotifications"
/**
 * Every post uses this ID, so each new notification replaces the one already shown instead of
 * stacking.
 */
const val MEETING_NOTIFICATION_ID = 12345

class NotificationsService : Service() {
    companion object {
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_BODY = "extra_body"
    }

    /**
     * A null Intent posts nothing, and the return value is Service's default.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null)
            createNotification(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun createNotification(intent: Intent) {
        val title = intent.getStringExtra(EXTRA_TITLE)
        val body = intent.getStringExtra(EXTRA_BODY)

        // A tap opens the activity class BaseActivity last recorded as active, or SplashActivity_
        // when none is recorded.
        val intentCancel = Intent(this, if (BaseActivity.lastActiveActivity != null) BaseActivity.lastActiveActivity!!::class.java else SplashActivity_::class.java)
        // Channels exist only from API 26, where every notification must name one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForegroundNotification.createChannel(
                Session.context.applicationContext, NotificationManager.IMPORTANCE_HIGH,
                MEETING_NOTIFICATION_CHANNEL_ID, "Meeting Notification Channel",
                            "Meeting Notification Channel")
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, a later post for the same target class
        // updates this PendingIntent rather than adding one.
        var pendingIntentCancel = PendingIntent.getActivity(this, 0, intentCancel,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The vibrate pattern means a 300 ms delay, 500 ms of vibration, then a 300 ms pause. On
        // API 26 and later the channel's settings govern vibration.
        val notification = NotificationCompat.Builder(this, MEETING_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_action_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setOngoing(false)
            .setVibrate(longArrayOf(300, 500, 300))
            .setContentIntent(pendingIntentCancel)
            .build()
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(MEETING_NOTIFICATION_ID, notification)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
