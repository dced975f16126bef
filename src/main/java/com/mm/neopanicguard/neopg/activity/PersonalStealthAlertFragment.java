/*
 * Sets up the alert screen for the personal and stealth profiles on top of BaseAlertFragment.
 * setupImage asks the parent activity to update its settings and then chooses a layout from
 * Session.PROFILE_CURRENT. Stealth hides the in-progress label and the single-tap button, and a
 * double tap cancels the alert. Personal shows the single-tap button. In either profile, a
 * non-empty Session.PROFILE_ALERT_SCREEN_NAME replaces the background with an image from the
 * emergency folder of the app's external files. checkAlarmStatus starts or stops accelerometer
 * tracking from Session.PROFILE_ALARM.
 */
package com.mm.neopanicguard.neopg.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.util.DoubleTapGestureDetector;

import java.io.File;

public class PersonalStealthAlertFragment extends BaseAlertFragment {


    RelativeLayout backgrondsLayout;

    TextView addimageTextview;
    TextView btnTapToCancel;
    TextView btnDoubleTapToCancel;
    TextView alert;


    /**
     * The settings update runs before PROFILE_CURRENT is read. The two checks ignore letter case,
     * and a profile other than stealth or personal leaves the inflated layout as it is.
     */
    void setupImage() {

        parentActivity.updateGlobalAppSettings();
        if (Session.PROFILE_CURRENT.equalsIgnoreCase("stealth")) {
            alert.setVisibility(View.INVISIBLE);
            intiStealthProfileUI();
        }
        if (Session.PROFILE_CURRENT.equalsIgnoreCase("personal")) {
            initPersonalProfileUI();
        }
    }

    /**
     * Passes true to startAccelerometerTracking when the profile alarm is on. Otherwise tracking
     * is stopped, so each call matches tracking to the current flag.
     */
    void checkAlarmStatus() {

        if (Session.PROFILE_ALARM) {
            parentActivity.startAccelerometerTracking(true);
        } else {
            parentActivity.stopAccelerometerTracking();
        }

    }


    private void intiStealthProfileUI() {
        addimageTextview.setVisibility(View.GONE);
        btnTapToCancel.setVisibility(View.GONE);
        btnDoubleTapToCancel.setVisibility(View.VISIBLE);

        // In stealth mode the alert is cancelled by a double tap instead of a single tap
        DoubleTapGestureDetector doubleTapDetector = new DoubleTapGestureDetector(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The button and the background share one detector, so a double tap on either one calls
        // onBackPressed.
        final GestureDetector gestureDetector = new GestureDetector(requireActivity(), doubleTapDetector);

        btnDoubleTapToCancel.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));

        backgrondsLayout.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));

        // An empty name selects the bundled stealth background. Otherwise the name is resolved
        // under the emergency folder, so "a.jpg" becomes <external files dir>/emergency/a.jpg.
        if (Session.PROFILE_ALERT_SCREEN_NAME.equals("")) {
            backgrondsLayout.setBackgroundResource(R.drawable.stealth_bg);
        } else {
            Drawable imageDrawable = Drawable.createFromPath(Session.context.getExternalFilesDir(null)
                    .getAbsolutePath() + "/emergency/" + Session.PROFILE_ALERT_SCREEN_NAME);
            backgrondsLayout.setBackgroundDrawable(imageDrawable);
        }

    }


    private void initPersonalProfileUI() {
        if (btnTapToCancel != null) {
            btnTapToCancel.setVisibility(View.VISIBLE);
        }
        if (btnDoubleTapToCancel != null) {
            btnDoubleTapToCancel.setVisibility(View.GONE);
        }

        // With no saved screen name, the personal layout keeps its inflated background and the
        // add-image hint stays as laid out.
        if (!Session.PROFILE_ALERT_SCREEN_NAME.equals("")) {
            addimageTextview.setVisibility(View.GONE);
            File icon = new File(Environment.getExternalStorageDirectory(), "/emergency");
            Drawable imageDrawable = Drawable.createFromPath(Session.context.getExternalFilesDir(null)
                    .getAbsolutePath() + "/emergency/" + Session.PROFILE_ALERT_SCREEN_NAME);
            backgrondsLayout.setBackgroundDrawable(imageDrawable);
        }

    }


    /**
     * The single-tap button is wired to this method, so cancelling behaves the same as pressing
     * back.
     */
    void cancelAlert() {
        onBackPressed();
    }


    /**
     * The mandown flag is always stored, but TRIGGER_TYPE is stored only for a non-null type, so
     * readers must allow for a missing key. The returned object is the
     * PersonalStealthAlertFragment_ subclass, which binds the views.
     */
    public static PersonalStealthAlertFragment getInstance(Storage.TriggerType type, boolean mandown) {
        Bundle b = new Bundle();
        b.putBoolean("mandown", mandown);

        if (type != null) {
            b.putInt("TRIGGER_TYPE", type.value);
        }

        PersonalStealthAlertFragment fragment = new PersonalStealthAlertFragment_();
        fragment.setArguments(b);
        return fragment;
    }

}
