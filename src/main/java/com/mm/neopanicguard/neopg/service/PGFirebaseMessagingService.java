/*
 * Turns Firebase Cloud Messaging data messages into system notifications. The "data" entry holds
 * JSON whose "content" object gives the kind in "title" and the text in "body"; only the kinds
 * NOTIFICATION and WV_NOTIFICATION are shown, and other messages are ignored. A link from the
 * nested "acme2" object makes a tap open that link. Otherwise a tap opens NotificationActivity, or
 * the splash screen when there is no access token and no active activity. Parse errors are printed
 * and the message is dropped.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.BaseActivity;
import com.mm.neopanicguard.neopg.activity.NotificationActivity;
import com.mm.neopanicguard.neopg.activity.SplashActivity_;
import com.mm.neopanicguard.neopg.cache.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class PGFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Each kind has its own ID, so a new message replaces the previous one of the same kind while
     * one of each kind can be shown at once.
     */
    public final static int NOTIFICATION_ID = 2;
    public final static int WV_NOTIFICATION_ID = 3;
    private static final String TAG = "PGFirebaseMessagingService";

    /**
     * Only passes the token to the superclass; nothing here stores it or sends it anywhere.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The payload is JSON carried as a string under the "data" key; a malformed string throws
        // JSONException, which the outer catch handles.
        String dataStr = remoteMessage.getData().get("data");
        try {
            JSONObject dataObj = new JSONObject(dataStr);
            JSONObject contentObj = dataObj.getJSONObject("content");

            String actionParam = contentObj.getString("title");
            if (actionParam.equals("NOTIFICATION") || actionParam.equals("WV_NOTIFICATION")) {
                String messageParam = contentObj.getString("body");
                String link = "";
                try {
                    // NOTIFICATION reads its link from "link" and WV_NOTIFICATION from "url".
                    // optString gives an empty string for a missing key, and a missing "acme2"
                    // object lands in the catch, which also leaves the link empty.
                    String linkParamName = "NOTIFICATION".equals(actionParam) ? "link" : "url";
                    link = contentObj.getJSONObject("acme2").optString(linkParamName);
                } catch (Exception ex) {
                    link = "";
                }

                Intent i;
                if (!TextUtils.isEmpty(link)) {
                    i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(link));
                } else {

                    // With neither an access token nor a recorded activity, the tap opens the
                    // splash screen instead of NotificationActivity.
                    if (Session.ACCESS_TOKEN == null && BaseActivity.lastActiveActivity == null) {
                        i = new Intent(this, SplashActivity_.class);
                    } else {
                        i = new Intent(this, NotificationActivity.class);
                    }
                }
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Ongoing keeps the notification from being swiped away, while auto-cancel removes
                // it once it is tapped; lights, sound and vibration use the system defaults.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.dalbedor.channel")
                        .setSmallIcon(R.drawable.ic_action_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setContentTitle(getString(R.string.app_name))
                        .setTicker(messageParam)
                        .setContentText(messageParam)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                // The kind picks the notification ID, so each kind keeps its own slot.
                if (actionParam.equals("NOTIFICATION")) {
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                } else if (actionParam.equals("WV_NOTIFICATION")) {
                    notificationManager.notify(WV_NOTIFICATION_ID, builder.build());
                }
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
