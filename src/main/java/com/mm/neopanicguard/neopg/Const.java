package com.mm.neopanicguard.neopg;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Const {

    /** Date format of the times the server sends and receives (device_utc_time, created_at), in UTC. */
    public static final SimpleDateFormat LOCATION_DATE_FORMAT = utc(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));

    /** Whether evidence video is recorded during an alert at all (the profile can still turn it off). */
    public static final boolean VIDEO_RECORDING = true;

    public static final boolean VIBRATE_IN_ALERT = true;

    public static final boolean VIBRATE_IN_TRACKING = true;

    private static SimpleDateFormat utc(SimpleDateFormat format) {
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
