@file:JvmName("NotificationsServiceKt")

package com.mm.neopanicguard.neopg.service

const val MEETING_NOTIFICATION_CHANNEL_ID = "com.dalbedor.meetingnotifications"
/**
 * Reusing this id replaces any meeting notification already shown.
 */
const val MEETING_NOTIFICATION_ID = 12345
