/*
 * Static helpers shared across the app. The alert helpers turn a trigger into a broadcast or a
 * full-screen fragment pushed onto the last active activity. The rest cover bitmap and image
 * conversion, saving files under external storage, an even-odd point-in-polygon test on LatLng
 * vertices, audio, button animation and display tweaks, and background location upload. The alert
 * flow reads and writes Session.appState: showAlert moves TRACK to ALARM and picks a fragment by
 * Session.PROFILE_CURRENT, and any later call made while the state is not TRACK goes to
 * startAlarm. Several helpers need globals set first: BaseActivity.lastActiveActivity for fragment
 * transactions, the Session contexts for strings and avatars, Session.ACCESS_TOKEN for server
 * calls, and the static locationService field for video recording.
 */
package com.mm.neopanicguard.neopg.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.Const;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.AlarmFragment;
import com.mm.neopanicguard.neopg.activity.BaseActivity;
import com.mm.neopanicguard.neopg.activity.DeterrentAlertFragment;
import com.mm.neopanicguard.neopg.activity.PersonalStealthAlertFragment;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.ShowErrorFragment;
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse;
import com.mm.neopanicguard.neopg.registrationv2.AppStateHolder;
import com.mm.neopanicguard.neopg.registrationv2.ghostmode.GhostModePresenter;
import com.mm.neopanicguard.neopg.service.LocationService;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.neopg.video.FlashlightManager_;
import com.dalbedor.reportingtool.Common;
import com.segment.analytics.Properties;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.androidannotations.api.BackgroundExecutor;

public class Utils {

    /**
     * Static handle to the running location service; startVideoRecording does nothing while it is
     * null, so whoever owns the service has to assign it.
     */
    public static LocationService locationService;

    /**
     * Broadcasts the start-alert action with the "md" extra false, the same as calling
     * startAlert(context, false).
     */
    public static void startAlert(Context context) {
        context.sendBroadcast(new Intent("com.mm.hollieguard.START_ALERT_")
                .putExtra("md", false));

    }

    /**
     * Same broadcast, with the test flag carried in the "md" extra; the receivers of the action
     * decide what it means.
     */
    public static void startAlert(Context context, boolean test) {
        context.sendBroadcast(new Intent("com.mm.hollieguard.START_ALERT_")
                .putExtra("md", test));
    }


    /**
     * An active test commence period (more than 0 left) overrides everything and takes the test
     * alarm path. From TRACK the state becomes ALARM before the profile fragment is shown, so a
     * repeat call lands in the else branch. Profiles match by exact string, so a profile other
     * than the three listed still flips the state but shows no fragment. In any state other than
     * TRACK, every profile except stealth gets the alarm fragment.
     */
    public static void showAlert(Context context, Storage.TriggerType triggerType) {
        if (TestAlertCommence.getInstance().getCommencePeriodLeft(context) > 0) {
            startAlarm(context, true);
            return;
        }

        if(Session.appState == Storage.AppState.TRACK) {
            Session.appState = Storage.AppState.ALARM;
            if (Session.PROFILE_CURRENT.equals("deterrent")) {
                startDeterrent(context, triggerType);
            }
            if (Session.PROFILE_CURRENT.equals("personal")) {
                startPersonalStealth(context, triggerType);
            }
            if (Session.PROFILE_CURRENT.equals("stealth")) {
                startPersonalStealth(context, triggerType);
            }
        } else {
            if (!Session.PROFILE_CURRENT.equals("stealth")) { //no alarm for Stealth mode
                startAlarm(context, false);
            }
        }
    }

    /**
     * Delegates to the static service reference and skips silently when it has not been set.
     */
    public static void startVideoRecording(Context context){
        if(Utils.locationService != null)
            locationService.startVideoRecording();
    }


    /**
     * With isTest the method only switches the state to TEST_ALARM and shows no UI. Otherwise it
     * starts the flashlight and pushes the alarm fragment, but only if an activity is recorded as
     * last active; with none, nothing happens. Inside the lambda isTest is always false.
     */
    public static void startAlarm(Context context, boolean isTest){
        if(isTest){
            Session.appState = Storage.AppState.TEST_ALARM;
        } else {
            if (BaseActivity.lastActiveActivity != null) {
                // The flashlight setup and the fragment transaction are posted to that activity's
                // UI thread, so this branch can be reached from any thread.
                BaseActivity.lastActiveActivity.runOnUiThread(() -> {

                    // init runs before turnFlashingOn on the instance that getInstance_ returns
                    // for this context.
                    FlashlightManager_.getInstance_(context).init();
                    FlashlightManager_.getInstance_(context).turnFlashingOn();

                    AlarmFragment alarmFragment = AlarmFragment.getInstance(isTest);

                    // Replacing android.R.id.content covers the whole activity content, and
                    // addToBackStack lets back navigation pop it. commitAllowingStateLoss still
                    // commits after the activity has saved its state, but then the transaction can
                    // be lost on restore.
                    BaseActivity.lastActiveActivity.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(android.R.id.content, alarmFragment, "AlarmFragment")
                            .addToBackStack("AlarmFragment")
                            .commitAllowingStateLoss();

                });
            }
        }
    }

    /**
     * Non-test overload; passes isTest as false.
     */
    public static void startDeterrent(Context context, Storage.TriggerType triggerType){
        startDeterrent(context, triggerType, false);
    }

    /**
     * An alert-started event is tracked only when triggerType is non-null, with the trigger's
     * toString() lower-cased as the alert type. Video recording starts before the fragment
     * replaces the content. lastActiveActivity is used without a null check, so it must already be
     * set.
     */
    public static void startDeterrent(Context context, Storage.TriggerType triggerType, boolean isTest){
        if (triggerType!=null){
            Properties alertTypeProperties = new Properties();
            alertTypeProperties.putValue(SA.IdentifyField.alert_type.getValue(), triggerType.toString().toLowerCase());

            SA.INSTANCE.track(SA.Event.event_alert_started, alertTypeProperties);
        }

        Utils.startVideoRecording(context);
        DeterrentAlertFragment deterrentAlertFragment = DeterrentAlertFragment.getInstance(triggerType, isTest);

        // Same full-content replace, back stack entry and state-loss commit as the alarm fragment,
        // tagged so it can be found by name.
        BaseActivity.lastActiveActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, deterrentAlertFragment,
                        "DeterrentAlertFragment")
                .addToBackStack("DeterrentAlertFragment")
                .commitAllowingStateLoss();

    }

    /**
     * Non-test overload; passes isTest as false.
     */
    public static void startPersonalStealth(Context context, Storage.TriggerType triggerType){
        startPersonalStealth(context, triggerType, false);
    }

    /**
     * Same sequence as startDeterrent (optional tracking, video recording, full-content fragment),
     * but with the personal/stealth fragment. It also needs lastActiveActivity to be non-null.
     */
    public static void startPersonalStealth(Context context, Storage.TriggerType triggerType, boolean isTest){
        if (triggerType!=null){
            Properties alertTypeProperties = new Properties();
            alertTypeProperties.putValue(SA.IdentifyField.alert_type.getValue(), triggerType.toString().toLowerCase());

            SA.INSTANCE.track(SA.Event.event_alert_started, alertTypeProperties);
        }

        Utils.startVideoRecording(context);
        PersonalStealthAlertFragment personalStealthAlertFragment = PersonalStealthAlertFragment.getInstance(triggerType, isTest);

        BaseActivity.lastActiveActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, personalStealthAlertFragment,
                        "PersonalStealthAlertFragment")
                .addToBackStack("PersonalStealthAlertFragment")
                .commitAllowingStateLoss();

    }

    /**
     * A random UUID string, 36 characters including hyphens, new on each call.
     */
    public static String getEventId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap and wraps it for map
     * markers. setBounds must come before draw, or the drawable paints with whatever bounds it
     * last had. Unlike drawableToBitmap there is no fallback size: a drawable reporting zero or
     * negative intrinsic size makes createBitmap throw IllegalArgumentException.
     */
    public static BitmapDescriptor convertToBitmap(Drawable drawable) {
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Bitmap bm = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bm);

    }


    /**
     * A BitmapDrawable that holds a bitmap returns that same bitmap object rather than a drawn
     * copy. Anything else is drawn onto a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size, such as a ColorDrawable reporting -1, get a 1x1
        // bitmap holding their colour.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap
            // will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the canvas size so the drawable fills the whole bitmap, including the
        // 1x1 case.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    public static void showErrorDialog(FragmentActivity activity, String text) {
        ShowErrorFragment fragment = ShowErrorFragment.newInstance(text);
        fragment.show(activity.getSupportFragmentManager(), "");
    }

    /**
     * The argument is handed to decodeFile, so it must be a file path. The image is recompressed
     * as JPEG at quality 50, and Base64.DEFAULT inserts line breaks into the output. If the file
     * cannot be decoded, decodeFile returns null and the compress call throws
     * NullPointerException.
     */
    public static String ConvertImageToBase64(String uri) {
        Bitmap bitmapImage = BitmapFactory.decodeFile(uri);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmapImage.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] byteArrayImage = baos.toByteArray();
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    public static String getLocalTimeSqlformap() {
        // Uses the device's default time zone and locale, producing text in the pattern
        // year-month-day then 24-hour time with seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    /**
     * Falls back to the URI's own path when the query returns null, the cursor is empty, or there
     * is no "_data" column. The finally block closes the cursor on every branch, including the
     * early return.
     */
    public static String getRealPathFromURI(Uri contentUri, Context context) {
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            try {
                int column_index = cursor.getColumnIndex("_data");
                if (!cursor.moveToFirst() || column_index < 0) {
                    return contentUri.getPath();
                }
                return cursor.getString(column_index);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The completion listener releases the player, and nothing else keeps a reference to it.
     * MediaPlayer.create returns null when it fails, and start would then throw.
     */
    public static void playBeep(Context context) {
        MediaPlayer mp = MediaPlayer.create(context, R.raw.beep);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    public static void playBlip(Context context) {
        MediaPlayer mp = MediaPlayer.create(context, R.raw.blip);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    /**
     * Keeps only digits, dots and plus signs: "+1 (555) 12-34" becomes "+15551234".
     */
    public static String clearPhone(String phone) {
        phone = phone.replaceAll("[^\\d.+]", "");
        return phone;
    }

    /**
     * Like clearPhone but drops the plus too: "+1 (555) 12-34" becomes "15551234".
     */
    public static String clearPhoneClearPlus(String phone) {
        phone = phone.replaceAll("[^\\d.]", "");
        return phone;
    }

    /**
     * Download any image from server.
     */
    public static String DownloadFromUrlAndSaveOnSD(String imageURL, Context context) {

        // Saves to emergency/<package name> under external storage with the fixed name avatar.jpg,
        // so each download overwrites the last. The old file is deleted before the connection
        // opens, so a failed download leaves no avatar at all. Any IOException, including
        // MalformedURLException for a bad URL, returns an empty string instead of a path.
        try {
            File rootLogCat = new File(
                    Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/emergency/" + context.getPackageName());
            if (!rootLogCat.exists()) {
                rootLogCat.mkdirs();
            }
            URL url = new URL(imageURL);
            String fileName = "avatar.jpg";
            File file = new File(rootLogCat, fileName);
            file.delete();
            long startTime = System.currentTimeMillis();

            URLConnection ucon = url.openConnection();

            // The whole response is buffered in memory before anything is written; 5000 is only
            // the starting capacity, and the buffer grows as needed.
            ByteArrayOutputStream baf = new ByteArrayOutputStream(5000);
            try (InputStream is = ucon.getInputStream();
                 BufferedInputStream bis = new BufferedInputStream(is)) {
                int current = 0;
                // Reads one byte at a time; the BufferedInputStream keeps this from hitting the
                // network stream once per byte.
                while ((current = bis.read()) != -1) {
                    baf.write((byte) current);
                }
            }

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baf.toByteArray());
            fos.flush();
            fos.close();
            // Elapsed time uses integer division, so 1999 ms logs as 1 sec.
            Log.d("DownloadManager", "download ready in"
                    + ((System.currentTimeMillis() - startTime) / 1000)
                    + " sec");

            return file.getPath();
        } catch (IOException e) {
            Log.d("DownloadManager", "Error: " + e);
            return "";
        }

    }

    /**
     * The parameter named filename is the bitmap to write. It goes to tmp_avatar.jpg in the same
     * folder as the downloaded avatar, as JPEG at quality 90, replacing any previous file. The
     * method returns the path, or an empty string on any exception.
     */
    public static String saveBitmapSdCard(Bitmap filename, Context context) {

        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        File rootLogCat = new File(
                extStorageDirectory + "/emergency/"
                        + context.getPackageName());
        if (!rootLogCat.exists()) {
            rootLogCat.mkdirs();
        }
        File file = new File(rootLogCat, "tmp_avatar" + ".jpg");
        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            filename.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            return file.getPath();

        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Even-odd rule: counts the polygon edges crossed by a ray running east from the point and
     * reports inside when the count is odd. The last vertex pairs with the first, so the polygon
     * closes itself. An empty list gives 0 crossings, which means false. For the square
     * (0,0),(0,2),(2,2),(2,0) and the point (1,1), only the edge from (0,2) to (2,2) passes the
     * test, so the count is 1 and the result is inside.
     */
    public static boolean isPointInPolygon(LatLng latLng, ArrayList<LatLng> points) {
        int i;
        boolean result = false;
        int countMap = 0;
        for (i = 0; i < points.size(); i++) {
            LatLng a = points.get(i);
            int d = i + 1;
            if (d >= points.size()) {
                d = 0;
            }
            LatLng b = points.get(d);
            if (rayCastIntersectNew(latLng, a, b)) {
                countMap++;
            }
        }
        if (countMap % 2 == 1) {
            result = true;
        }
        return result;
    }

    /**
     * Uses the same rejection test as rayCastIntersectNew, then finds the edge line's x-intercept
     * at pY in slope-intercept form, with slope (aY-bY)/(aX-bX), and compares it with pX.
     */
    private static boolean rayCastIntersect(LatLng point, LatLng vertA, LatLng vertB) {

        double aY = vertA.latitude;
        double bY = vertB.latitude;
        double aX = vertA.longitude;
        double bX = vertB.longitude;
        double pY = point.latitude;
        double pX = point.longitude;

        return !((aY > pY && bY > pY)
                || (aY < pY && bY < pY)
                || (aX < pX && bX < pX)
        ) && (pY - (aY + (-aX) * ((aY - bY) / (aX - bX)))) / ((aY - bY) / (aX - bX)) > pX;
    }

    /**
     * Latitude is treated as Y and longitude as X on a flat plane. Edges entirely above, entirely
     * below or entirely west of the point are rejected. For the rest, the crossing longitude is aX
     * + (pY-aY)(bX-aX)/(bY-aY). Multiplying "crossing > pX" through by (bY-aY) squared, which is
     * positive, gives the product test below, so there is no division. A horizontal edge at the
     * point's latitude makes the first factor 0 and is not counted.
     */
    private static boolean rayCastIntersectNew(LatLng point, LatLng vertA, LatLng vertB) {

        double aY = vertA.latitude;
        double bY = vertB.latitude;
        double aX = vertA.longitude;
        double bX = vertB.longitude;
        double pY = point.latitude;
        double pX = point.longitude;

        return !(((aY > pY) && (bY > pY)) || ((aY < pY) && (bY < pY)) ||
                ((aX < pX) && (bX < pX))) &&
                ((bY - aY) * ((aX - pX) * (bY - aY) - (aY - pY) * (bX - aX)) > 0);
    }

    /**
     * Resolves a string resource by its name at runtime and returns null when no such name exists,
     * since getIdentifier gives 0. The id comes from unwrappedContext, but the text is read
     * through Session.context, so both must be set.
     */
    public static String getString(String id) {
        String packageName = Session.unwrappedContext.getPackageName();
        int resId = Session.unwrappedContext.getResources().getIdentifier(id, "string", packageName);
        if (resId == 0) {
            return null;
        } else {
            return Session.context.getString(resId);
        }
    }

    /**
     * Any view attached to the window will do, because only its context and window token are used.
     * HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
     */
    public static void hideKeyboard(View anyCurrentlyActiveView) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) anyCurrentlyActiveView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        IBinder binder = anyCurrentlyActiveView.getWindowToken();
        inputMethodManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Changes device-wide audio routing, which stays in place until offAudioSpeaker is called.
     */
    static public void onAudioSpeaker(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        //set the mode to "IN_CALL", until you release it.
        am.setMode(AudioManager.MODE_IN_CALL);
        //turn on the speaker
        am.setSpeakerphoneOn(true);
    }

    static public void offAudioSpeaker(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        //set the mode to Normal, when you end your call. It will take the speaker off automatically.
        am.setMode(AudioManager.MODE_NORMAL);
        //turn the speaker off
        am.setSpeakerphoneOn(false);
    }

    /**
     * When checked, the bottom margin jumps to startPoint at once, and a 500 ms translation starts
     * startPoint minus offset pixels down and slides back to rest. With startPoint 100 and offset
     * 20, the button rises from 80 px below its new spot. When unchecked, animate gets startPoint
     * and endPoint swapped. The layout params must be RelativeLayout.LayoutParams, or the cast
     * throws.
     */
    public static void animateButton(Button btn, boolean
            isChecked, int startPoint, int endPoint, int offset) {

        if (isChecked) {
            Log.d("utils", "animateSubmitButton: isChecked = " + isChecked + ", startPoint = " + startPoint + ", endPoint = " + endPoint);

            TranslateAnimation anim = new TranslateAnimation(0, 0, startPoint - offset, 0);
            anim.setDuration(500);
            btn.startAnimation(anim);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btn.getLayoutParams();
            lp.bottomMargin = startPoint;
            btn.setLayoutParams(lp);
        } else {
            animate(btn, endPoint, startPoint, offset);
        }
    }


    /**
     * The parameter names here are swapped relative to the caller: the translation runs from 0 to
     * endPoint minus offset, which is the caller's startPoint. The margin is set to startPoint,
     * the caller's endPoint, only when the animation ends. Clearing the animation there stops the
     * finished translation from being applied on top of the new margin.
     */
    private static void animate(Button btn, int startPoint, int endPoint, int offset) {
        Log.d("utils", "animateSubmitButton: isChecked = false, startPoint = " + startPoint + ", endPoint = " + endPoint);

        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, endPoint - offset);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                lp.bottomMargin = startPoint;
                btn.setLayoutParams(lp);
                btn.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        btn.startAnimation(anim);
    }

    /**
     * The action is put in the shared holder field before cancelAlert runs. Cancellation is then
     * tracked with the confirmed property set to true.
     */
    public static void closeAlert(ServerApiAction action) {
        AppStateHolder.apiAction = action;
        AppStateHolder.INSTANCE.cancelAlert();

        Properties eventProps = new Properties();
        eventProps.putValue(SA.Property.confirmed.getValue(), true);
        SA.INSTANCE.track(SA.Event.event_alert_cancelled, eventProps);
    }

    /**
     * Does nothing until an access token exists; otherwise it forwards straight to the shared
     * holder.
     */
    public static void sendEvent(ServerApiAction action, Storage.AppState appState, int triggerType) {
        if (Session.ACCESS_TOKEN == null) return;
        AppStateHolder.INSTANCE.sendEvent(action, appState, triggerType);

    }

    /**
     * Returns immediately when there is no access token. Otherwise it builds and sends the request
     * on a background executor, so the synchronous Retrofit execute call never runs on the calling
     * thread.
     */
    public static void sendLocation(ServerApiAction apiAction, Location location) {
        if (Session.ACCESS_TOKEN == null) return;
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    Calendar toDate = Calendar.getInstance();
                    Date utcdate = new Date(toDate.getTimeInMillis());

                    HashMap<String, String> args = new HashMap<String, String>();
                    // ghost_mode is sent as "1" or "0" depending on whether ghost mode is enabled
                    // at the moment of sending.
                    String ghostModeVal = GhostModePresenter.INSTANCE.getEnabled() ? "1" : "0";
                    args.put("ghost_mode", ghostModeVal);
                    args.put("latitude", String.valueOf(location.getLatitude()));
                    args.put("longitude", String.valueOf(location.getLongitude()));
                    args.put("altitude", String.valueOf(location.getAltitude()));
                    // Accuracy is truncated to whole metres: 12.9 is sent as "12".
                    args.put("accuracy", String.valueOf((int) location.getAccuracy()));

                    args.put("type", String.valueOf(1));
                    // The current instant is formatted with the shared location date format; that
                    // format decides the time zone.
                    args.put("device_utc_time", Const.LOCATION_DATE_FORMAT.format(utcdate));

                    DefaultJsonResponse response = Common.INSTANCE.getRetrofitPGService().sendLocation(args).execute().body();
                    // A null body, for example from an HTTP error response, skips the log, and
                    // only a body reporting failure is logged. Every Throwable is swallowed, so a
                    // failed upload never propagates out of the task.
                    if (response != null && !response.isSuccess()) {
                        L.e("Failed to send location to server");
                    }
                } catch (Throwable t) {

                }
            }
        });
    }

    /**
     * The intent must name a component; an implicit intent makes getComponent() null and the log
     * line throws. The extra flag bit is ORed in, so existing flags are kept. ContextCompat
     * chooses startForegroundService or startService according to the API level.
     */
    public static void startForegroundService(Context context, Intent service) {
        Log.d("SERVICE", "Starting foreground service : " + service.getComponent().flattenToShortString());
        service.setFlags(service.getFlags() | 0x2000000);
        ContextCompat.startForegroundService(context, service);
    }

    /**
     * Starts LocationService_ through the foreground helper with an explicit intent, so the
     * component check above passes.
     */
    public static void startLocationListenerService(Context context) {
        Utils.startForegroundService(context, new Intent(context, LocationService_.class));
    }


    /**
     * The cancelMembership flag travels as a boxed Boolean extra on the "LOGOUT" broadcast, and
     * whatever receives that action acts on it.
     */
    public static void logout(Boolean cancelMembership, Context context) {
        context.sendBroadcast(new Intent("LOGOUT")
                .putExtra("cancelMembership", cancelMembership));
    }

    /**
     * Exact, case-sensitive comparison of the running package name with a fixed id.
     */
    public static boolean isHollie(Context context) {
        return context.getPackageName().equals("com.mm.hollieguard");
    }

    /**
     * Both formats use UTC, so only the time of day is dropped and the day never shifts with the
     * device time zone. Text that fails to parse comes back unchanged, and characters after the
     * seconds field are ignored by parse.
     */
    public static String convertDate(String sDate) {
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        displayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            java.util.Date date = serverFormat.parse(sDate);
            return displayFormat.format(date);
        } catch (ParseException e) {
            return sDate;
        }
    }

    /**
     * Exact comparison of the package name with a fixed id, the same way as isHollie.
     */
    public static boolean isSLCare(Context context) {
        return context.getPackageName().equals("com.mm.restrata");
    }

    /**
     * A non-empty avatar URL in the session's login data is loaded with Glide, tied to
     * Session.context, and the method returns true. Otherwise the default avatar icon is tinted by
     * MULTIPLY with the neon blue colour and the method returns false. The session must hold a
     * login response.
     */
    public static boolean loadAvatarInto(ImageView image) {
        String avatarUrl = Session.getInstance().getLoginResponse().getLoginData().getAvatar();
        boolean url = avatarUrl != null && avatarUrl.length() > 0;
        if (url) {
            Glide.with(Session.context)
                    .load(Uri.parse(Session.getInstance().getLoginResponse().getLoginData().getAvatar()))
                    .into(image);
            return true;
        } else {
            Drawable gray = image.getContext().getDrawable(R.drawable.ic_avatar_default);
            gray.setColorFilter(image.getContext().getResources().getColor(R.color.neon_blue), PorterDuff.Mode.MULTIPLY);
            image.setImageDrawable(gray);
            return false;
        }
    }

    /**
     * The cast truncates: 10 dp at density 2.625 is 26.25, which becomes 26 px.
     */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources()
                .getDisplayMetrics()
                .density;
        return (int)(dp * density);
    }

    /**
     * Caps the font scale at 1.1 and leaves smaller scales alone. A user scale of 1.3 becomes 1.1,
     * and with density 3 the scaled density becomes 3.3. The metrics are refreshed from the
     * default display before scaledDensity is recomputed, so the new value matches the current
     * screen.
     */
    public static void adjustFontScale(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        if (configuration.fontScale > 1.1) {
            configuration.fontScale = (float) 1.1;
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) activity.getSystemService(activity.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            activity.getResources().updateConfiguration(configuration, metrics);
        }
    }

    public static void restartApp(Context context) {

    }

}
