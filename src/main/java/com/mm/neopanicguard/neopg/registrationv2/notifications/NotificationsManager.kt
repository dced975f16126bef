/*
 * Schedules up to two exact alarms before a meeting deadline, and cancels them again; each alarm
 * starts NotificationsService with a title and body as extras. Three fixed request codes identify
 * the three possible reminders: 30 s, 60 s and 10 min before. createMeetingNotifications always
 * cancels all three first, then picks alarms by the seconds left. Cancelling works only because
 * cancelNotications rebuilds a PendingIntent with the same service, action and request code that
 * createNotification used.
 */
package com.mm.neopanicguard.neopg.registrationv2.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.service.NotificationsService

import java.util.Date

object NotificationsManager {

    /**
     * These are PendingIntent request codes, one per reminder, so each alarm can be replaced or
     * cancelled on its own.
     */
    private const val _30_SEC_NOTIFICATION_ID = 353077022
    private const val _60_SEC_NOTIFICATION_ID = -1466124549
    private const val _10_MIN_NOTIFICATION_ID = -1080698399

    /**
     * The app's context as Session holds it now, so the reminders follow a new Application (as a
     * test host makes for each run).
     */
    val context: Context get() = LokaliseContextWrapper.wrap(Session.context.applicationContext)

    /**
     * Converts seconds to milliseconds and adds them, so a negative value moves the date earlier;
     * -30 gives a time 30 000 ms before.
     */
    fun Date.addSeconds(seconds: Long): Date {
        return Date(time + seconds * 1000L)
    }

    fun cancelNotifications() {
        cancelNotications()
    }

    /**
     * Example: with 700 s left, diff is 700, so there is a 60 s alarm 640 s from now and a 10 min
     * alarm 100 s from now; with 45 s left, only the 30 s alarm is set, 15 s from now, and with
     * under 30 s left its time is already past.
     */
    fun createMeetingNotifications(fireAlarmDate: Date) {
        // title
        val title = context.getString(R.string.app_name)

        // cancel
        cancelNotications()

        // calculate seconds diff
        val diff = (fireAlarmDate.time - Date().time) / 1000.0f

        // if has less than a minute left
        if (diff <= 60) {

            // The "{seconds}" placeholder in the string resource is filled with the number of
            // seconds that matches the alarm's offset.
            val text = context.getString(R.string.meeting_time_expires).replace("{seconds}", "30")
            createNotification(
                title,
                text,
                fireAlarmDate.addSeconds(-30),
                _30_SEC_NOTIFICATION_ID
            )

        } else if (diff > 60) {

            val text = context.getString(R.string.meeting_time_expires).replace("{seconds}", "60")
            createNotification(
                title,
                text,
                fireAlarmDate.addSeconds(-60),
                _60_SEC_NOTIFICATION_ID
            )

            // has more than 10 mins left
            if (diff > 60 * 10) {
                val text = context.getString(R.string.meeting_time_expires_10_min)
                createNotification(
                    title,
                    text,
                    fireAlarmDate.addSeconds(-60 * 10L),
                    _10_MIN_NOTIFICATION_ID
                )
            }

        }

    }

    /**
     * Cancels all three request codes unconditionally, so calling it when nothing is scheduled
     * simply cancels nothing.
     */
    private fun cancelNotications() {
        listOf(_10_MIN_NOTIFICATION_ID, _30_SEC_NOTIFICATION_ID, _60_SEC_NOTIFICATION_ID).forEach { i ->
            val context = Session.context
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, NotificationsService::class.java)
            // must match the pending intent built in createNotification to cancel it
            intent.setAction("AlarmReceiver.ACTION_ALARM")
            // Intent extras play no part in matching a PendingIntent, so this bare intent still
            // finds the alarm that was scheduled with a title and body.
            val alarmIntent = PendingIntent.getService(
                context, i, intent, PendingIntent.FLAG_MUTABLE
            )
            alarmManager.cancel(alarmIntent)
        }
    }

    private fun createNotification(title: String, body: String, date: Date, code: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(context, NotificationsService::class.java)
        alarmIntent.putExtra("extra_title", title)
        alarmIntent.putExtra("extra_body", body)
        alarmIntent.setAction("AlarmReceiver.ACTION_ALARM")

        val dateInMillis = date.time

        // cancelNotications made a PendingIntent for this code without extras; update it, or the
        // reminder would come without its title and text.
        val pendingIntent =
            PendingIntent.getService(context, code, alarmIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)


        // On Android 12 and above, when exact alarms are not allowed, nothing is scheduled at all;
        // there is no inexact fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, dateInMillis, pendingIntent)
            }
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, dateInMillis, pendingIntent)
        }
    }

}
