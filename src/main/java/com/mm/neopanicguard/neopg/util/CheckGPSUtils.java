/*
 * Warns the user when GPS or network connectivity is lost: with an alert dialog while the app is
 * visible, otherwise with a notification that is cancelled when the service returns. subscribe
 * registers a GNSS callback (or this object as the legacy GpsStatus listener) plus a broadcast
 * receiver, and unsubscribe removes both; events funnel into onGpsStatusChanged or
 * checkConnectivity. Instances come from CheckGPSUtils_, which sets mLocationManager, and mContext
 * must be set through subscribe or setContext before any show or hide method runs. It also builds
 * the persistent ongoing notification.
 */
package com.mm.neopanicguard.neopg.util;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.delorme.inreachapp.service.InReachManagerPG;
import com.mm.neopanicguard.neopg.Application;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.BaseActivity;
import com.mm.neopanicguard.neopg.activity.SplashActivity;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.service.BaseForegroundService;

import java.util.Locale;

public class CheckGPSUtils implements GpsStatus.Listener{

    /**
     * Separate ids let the GPS and connection warnings be posted and cancelled independently of
     * each other.
     */
    private final static int GPS_NOTIFICATION_ID = 12;
    private final static int CONNECTION_NOTIFICATION_ID = 14;
    private static final String ACTION_GPS = "android.location.PROVIDERS_CHANGED";

    /**
     * Reuses the foreground service's notification id, so notifying with it replaces that ongoing
     * notification rather than adding a second one.
     */
    public static final int PERSISTANT_NOTIFICATION_ID = BaseForegroundService.FOREGROUND_NOTIFICATION_ID;

    /**
     * One channel is shared by the persistent notification and the warnings; when this class
     * creates it, it is created on first use with low importance and no vibration.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "com.dalbedor.channel";

    LocationManager mLocationManager;
    private static final String TAG = CheckGPSUtils.class.getName();
    private Context mContext;
    private GnssStatus.Callback mGnssCallback;

    /**
     * Tri-state: -1 before anything happened, 1 after a notification was posted, 0 after it was
     * cancelled. Starting at -1 means the first show posts and the first hide still cancels.
     */
    private int noGPSNotificationShown = -1;
    /**
     * Same three states as noGPSNotificationShown, for the connectivity warning.
     */
    private int noConnectionNotificationShown = -1;
    /**
     * Set to 1 only after the dialog is shown. Set back to 0 when the dialog is dismissed.
     */
    private int noGPSAlertShown = -1;

    /**
     * Treated as connected until the first connectivity broadcast reports otherwise.
     */
    private Boolean hasConnection = true;

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public Boolean hasConnection(){
        return hasConnection;
    }

    /**
     * On N and later a GNSS status callback is registered. Older versions use this object as the
     * GpsStatus listener. unsubscribe removes whichever one was registered.
     */
    public void subscribe(Context mContext) {
        this.mContext = mContext;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mLocationManager.registerGnssStatusCallback(
                    mGnssCallback = new GnssStatus.Callback() {
                        @Override
                        public void onStarted(){
                            hideNoGpsNotification();
                        }

                        @Override
                        public void onStopped(){
                            // A stop event alone is not enough; the warning appears only if the
                            // GPS provider is actually disabled.
                            if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                showNoGpsNotification();
                        }
                    });
        else
            mLocationManager.addGpsStatusListener(this);

        // registerReceiverGPS does nothing if a receiver already exists, so calling subscribe
        // again does not register twice.
        registerReceiverGPS();
    }

    public void unsubscribe() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            mLocationManager.removeGpsStatusListener(this);
        else if(mGnssCallback != null) {
            mLocationManager.unregisterGnssStatusCallback(mGnssCallback);
            mGnssCallback = null;
        }

        // An IllegalArgumentException means the receiver was not registered; it is printed and the
        // field keeps its value.
        try {
            mContext.getApplicationContext().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Legacy listener entry point, also reused by checkGPS on every API level. Other event codes,
     * such as satellite status updates, are ignored.
     */
    public void onGpsStatusChanged(int event) {
        if (GpsStatus.GPS_EVENT_STOPPED == event){
            if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                showNoGpsNotification();

        } else if (GpsStatus.GPS_EVENT_STARTED == event) {
            hideNoGpsNotification();
        }
    }


    /**
     * Builds the ongoing notification that taps back into the app. It posts the notification under
     * PERSISTANT_NOTIFICATION_ID only when notify is true, and returns it either way.
     */
    public static Notification addPersistantNotification(boolean notify, Context context){
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotifyMgr != null) {
            // Create the NotificationChannel

            NotificationChannel mChannel = mNotifyMgr.getNotificationChannel(NOTIFICATION_CHANNEL_ID);

            // getNotificationChannel returns null until the channel exists, so the channel is
            // created once and later calls reuse it unchanged.
            if(mChannel == null) {
                CharSequence name = "My Notifications";

                int importance = NotificationManager.IMPORTANCE_LOW;
                mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
                mChannel.enableVibration(false);

                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this.

                mNotifyMgr.createNotificationChannel(mChannel);
            }
        }

        Class notificationClass = null;

        // Tapping reopens whichever activity was last recorded as active, or SplashActivity when
        // none has been recorded. SINGLE_TOP avoids stacking a copy when that activity is already
        // on top.
        if(BaseActivity.lastActiveActivity != null)
            notificationClass = BaseActivity.lastActiveActivity.getClass();
        else
            notificationClass = SplashActivity.class;

        Intent openIntent = new Intent(context, notificationClass);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes each call update the same PendingIntent
        // instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_action_notification)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(
                                Session
                                        .context
                                        .getString(R.string.taskbar_message)
                                        .replace("{brandname}",
                                                context.getString(R.string.app_name)))
                        .setOngoing(true)
                        .setContentIntent(pendingIntent)
                        ;

        Notification n = mBuilder.build();

        if(notify) { // Re-notify the user
            mNotifyMgr.notify(PERSISTANT_NOTIFICATION_ID, n);
        }

        return n;
    }

    public void removePersistantNotification(Context context){
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(PERSISTANT_NOTIFICATION_ID);
    }

    /**
     * Warns that GPS is off, at most once until hideNoGpsNotification resets the state. If the app
     * is visible it shows an alert with a settings button; otherwise it posts a notification with
     * sound and vibration defaults.
     */
    public void showNoGpsNotification() {
        String welcomeEN =  getLocaleStringResource(Locale.ENGLISH,R.string.tutorial_welcome, mContext);
        String welcome =  getLocaleStringResource(Locale.getDefault(),R.string.tutorial_welcome, mContext);

        // Example: under a locale whose welcome text is translated but whose GPS warning is not,
        // both conditions are false and nothing is shown. Under English, welcomeCondition is true
        // and the warning proceeds.
        boolean welcomeCondition = welcomeEN.equals(welcome);

        String gpsWarningActiveEN = getLocaleStringResource(Locale.ENGLISH,R.string.gps_warning_active, mContext);
        String gpsWarningActive = getLocaleStringResource(Locale.getDefault(),R.string.gps_warning_active, mContext);

        boolean warningCondition = !gpsWarningActiveEN.equals(gpsWarningActive);

        // Skip when the current language is not English and the warning has no translation
        if(!welcomeCondition && !warningCondition)
            return;

        if(noGPSNotificationShown != 1) {

            // The alert branch returns without setting noGPSNotificationShown, so a later call
            // while the app is hidden can still post a notification. Repeat alerts are held back
            // by noGPSAlertShown instead.
            boolean isVisible = ((Application) mContext.getApplicationContext()).isVisible();

            if(isVisible){
                showAlert(gpsWarningActive, false);
                return;
            }

            NotificationManager mNotifyMgr =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotifyMgr != null) {
                // Create the NotificationChannel

                NotificationChannel mChannel = mNotifyMgr.getNotificationChannel(NOTIFICATION_CHANNEL_ID);

                if(mChannel == null) {
                    CharSequence name = "My Notifications";

                    int importance = NotificationManager.IMPORTANCE_LOW;
                    mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
                    mChannel.enableVibration(false);

                    // Register the channel with the system. You can't change the importance
                    // or other notification behaviors after this.

                    mNotifyMgr.createNotificationChannel(mChannel);
                }
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_action_notification)
                            .setContentTitle(mContext.getResources().getString(R.string.app_name))
                            .setContentText(gpsWarningActive)
                            .setAutoCancel(true);
            /*
             * Click action
             */
            Intent intent = new Intent(Session.context, BaseActivity.lastActiveActivity != null
                    ? BaseActivity.lastActiveActivity.getClass() : SplashActivity.class);
            // CLEAR_TOP together with SINGLE_TOP brings the existing activity instance forward and
            // drops any activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(Session.context, 0, intent,  PendingIntent.FLAG_MUTABLE);
            mBuilder.setContentIntent(pendingIntent);
            Notification n = mBuilder.build();
            // AUTO_CANCEL removes the notification once it is tapped; sound and vibration defaults
            // are added to the built notification.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.defaults |= Notification.DEFAULT_SOUND;
            n.defaults |= Notification.DEFAULT_VIBRATE;
            mNotifyMgr.notify(GPS_NOTIFICATION_ID, n);
            // Marked as shown only after posting, so the notification is not reposted until
            // hideNoGpsNotification sets the state to 0.
            noGPSNotificationShown= 1;
        }
    }

    public void hideNoGpsNotification() {
        // Skips only when the notification is already known to be hidden; the initial -1 still
        // cancels anything posted under this id.
        if(noGPSNotificationShown != 0){
            NotificationManager mNotifyMgr =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(GPS_NOTIFICATION_ID);
            noGPSNotificationShown = 0;
        }
    }


    /**
     * Reads a string resource as it resolves for requestedLocale without changing the app's
     * displayed language. The warning methods use it to compare English text with current-locale
     * text.
     */
    public static String getLocaleStringResource(Locale requestedLocale, int resourceId, Context context) {
        String result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // API 17+
            // The configuration is copied, so the shared Resources keep their locale; the string
            // is read from a separate configuration context.
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(requestedLocale);
            result = context.createConfigurationContext(config).getText(resourceId).toString();
        } else { // older
            Resources resources = context.getResources();
            Configuration conf = resources.getConfiguration();
            Locale savedLocale = conf.locale;
            conf.locale = requestedLocale;
            // On the older path the shared configuration is switched only temporarily. It must be
            // restored after reading, or the whole app would go on resolving strings in
            // requestedLocale.
            resources.updateConfiguration(conf, null);

            // retrieve resources from desired locale
            result = resources.getString(resourceId);

            // restore original locale
            conf.locale = savedLocale;
            resources.updateConfiguration(conf, null);
        }

        return result;
    }

    /**
     * Shows a dialog on the last active activity. With internetAlert it has only an OK button;
     * otherwise it has Cancel plus a button that opens location settings.
     */
    public void showAlert(String msg, boolean internetAlert) {

        // Only one alert is shown at a time. The flag is cleared when the dialog is dismissed.
        if(noGPSAlertShown == 1)
            return;

        // The dialog uses BaseActivity.lastActiveActivity as its window context. If that
        // activity's window is no longer valid, show throws BadTokenException, which is caught
        // below.
        AlertDialog.Builder dialog = new AlertDialog.Builder(BaseActivity.lastActiveActivity)
                .setMessage(msg)
                .setNegativeButton(internetAlert  ? R.string.ok : R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        noGPSAlertShown = 0;
                    }
                });

        if(!internetAlert )
        dialog.setPositiveButton(R.string.action_settings, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseActivity.lastActiveActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                noGPSAlertShown = 0;

            }
        });

        try {

            AlertDialog alertDialog = dialog.create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    noGPSAlertShown = 0;
                }
            });
            alertDialog.show();

            // Set only after show succeeds, so a BadTokenException leaves the flag unchanged and
            // the next call tries again.
            noGPSAlertShown = 1;

            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);

            textView.setGravity(Gravity.CENTER);

            Button buttonbackground = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

            LinearLayout.LayoutParams buttonLL = (LinearLayout.LayoutParams) buttonbackground.getLayoutParams();
            // Both buttons receive the same params with weight 10, so their equal weights split
            // the row evenly.
            buttonLL.weight = 10;
            buttonbackground.setLayoutParams(buttonLL);
            cancelButton.setLayoutParams(buttonLL);


        } catch (WindowManager.BadTokenException e) {

        }

    }

    private static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Registers on the application context so the receiver is not tied to a single activity. A
     * non-null mBroadcastReceiver skips registration; unsubscribe nulls it after unregistering.
     */
    private void registerReceiverGPS() {
        if (mBroadcastReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_GPS);
            filter.addAction(ACTION_CONNECTIVITY_CHANGE);

            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // A null intent or action is ignored.
                    if(intent == null)
                        return;

                    String action = intent.getAction();

                    if(action == null)
                        return;

                    if (action.equals(ACTION_GPS)) {
                        checkGPS();
                    } else if (action.equals(ACTION_CONNECTIVITY_CHANGE)) {
                        Bundle b = intent.getExtras();
                        if (b == null)
                            return;

                        // A missing noConnectivity extra reads as false and is treated as
                        // connected.
                        boolean noConnectivity = b.getBoolean("noConnectivity");
                        checkConnectivity(noConnectivity);
                    }
                }
            };

            mContext.getApplicationContext().registerReceiver(mBroadcastReceiver, filter);
        }
    }

    /**
     * Pushes data availability to InReachManagerPG, records it for hasConnection, then shows or
     * hides the connectivity warning.
     */
    private void checkConnectivity(boolean noConnectivity) {
        InReachManagerPG.INSTANCE.setDataConnectionAvailable(!noConnectivity);
        hasConnection = !noConnectivity;

        if(noConnectivity){
            showNoConnectionNotification();
        } else{
            hideNoConnectionNotification();
        }
    }

    /**
     * Converts the provider state into the legacy event codes so both API paths share
     * onGpsStatusChanged. Does nothing until a context has been set.
     */
    private void checkGPS() {
        if(mContext == null)
            return;

        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
        else
            onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
    }

    /**
     * Follows the same flow as showNoGpsNotification, but for lost data connectivity, and uses an
     * OK-only alert while the app is visible. Returns early when no activity has been recorded,
     * because the notification's tap target is built from that activity's class.
     */
    public void showNoConnectionNotification() {
        if(BaseActivity.lastActiveActivity == null)
            return;

        String welcomeEN =  getLocaleStringResource(Locale.ENGLISH,R.string.tutorial_welcome, mContext);
        String welcome =  getLocaleStringResource(Locale.getDefault(),R.string.tutorial_welcome, mContext);

        boolean welcomeCondition = welcomeEN.equals(welcome);

        String dataLossEN =  getLocaleStringResource(Locale.ENGLISH,R.string.data_loss, mContext);
        String dataLoss =  getLocaleStringResource(Locale.getDefault(),R.string.data_loss, mContext);

        boolean warningCondition = !dataLossEN.equals(dataLoss);

        // Skip when the current language is not English and the warning has no translation
        if(!welcomeCondition && !warningCondition)
            return;

        if(noConnectionNotificationShown != 1) {

            boolean isVisible = ((Application) mContext.getApplicationContext()).isVisible();

            if(isVisible){
                showAlert(dataLoss, true);
                return;
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_action_notification)
                            .setContentTitle(mContext.getResources().getString(R.string.app_name))
                            .setContentText(dataLoss)
                            .setAutoCancel(true);

            NotificationManager mNotifyMgr =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            /*
             * Click action
             */
            Intent intent = new Intent(Session.context, BaseActivity.lastActiveActivity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(Session.context, 0, intent,  PendingIntent.FLAG_MUTABLE);
            mBuilder.setContentIntent(pendingIntent);
            Notification n = mBuilder.build();
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.defaults |= Notification.DEFAULT_SOUND;
            n.defaults |= Notification.DEFAULT_VIBRATE;
            mNotifyMgr.notify(CONNECTION_NOTIFICATION_ID, n);
            noConnectionNotificationShown = 1;
        }
    }

    public void hideNoConnectionNotification() {

        if(noConnectionNotificationShown != 0){
            NotificationManager mNotifyMgr =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(CONNECTION_NOTIFICATION_ID);
            noConnectionNotificationShown = 0;
        }
    }
}
