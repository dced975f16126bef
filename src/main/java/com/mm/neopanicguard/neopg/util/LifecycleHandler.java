/*
 * Counts activity lifecycle callbacks to tell whether the app is visible or in the foreground, and
 * keeps BaseActivity.lastActiveActivity pointed at the latest AppCompatActivity. It also applies
 * the privacy mask when masking is enabled. The counters only ever grow, and state is derived by
 * comparing pairs of them.
 */
package com.mm.neopanicguard.neopg.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.mm.neopanicguard.neopg.activity.BaseActivity;
import com.mm.neopanicguard.neopg.mask.AppAppearanceManager;
import com.mm.neopanicguard.neopg.mask.MaskCalculatorView;

public class LifecycleHandler implements Application.ActivityLifecycleCallbacks{
    int mResumed = 0;
    int mPaused = 0;
    int mStarted = 0;
    int mStopped = 0;
    MaskCalculatorView maskView = null;

    /**
     * Example: A resumes (1 resumed, 0 paused); switching to B pauses A (1, 1), then resumes B (2,
     * 1), so the result is true again once B is resumed.
     */
    public boolean isOnForeground(){
        return mResumed > mPaused;

    }

    public boolean isVisible() {
        return mStarted > mStopped;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (AppAppearanceManager.INSTANCE.isMaskEnabled()) {// Make the window flagged as secure
            // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps
            // preview while the mask is enabled.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,    WindowManager.LayoutParams.FLAG_SECURE);
        }

        if(activity instanceof AppCompatActivity)
            BaseActivity.lastActiveActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++mStarted;

        if(activity instanceof AppCompatActivity)
            BaseActivity.lastActiveActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++mResumed;
        if(activity instanceof AppCompatActivity)
            BaseActivity.lastActiveActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++mPaused;
        if(activity instanceof AppCompatActivity)
            BaseActivity.lastActiveActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++mStopped;

        // Once the app is no longer in the foreground and masking is on, the mask is flagged as
        // required and shown on the stopping activity.
        if (!isOnForeground() && AppAppearanceManager.INSTANCE.isMaskEnabled()) {
            AppAppearanceManager.INSTANCE.setHaveToShowMask(true);
            AppAppearanceManager.INSTANCE.showMask(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
