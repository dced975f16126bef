/*
 * Extends ShowInterestActivity to wire in its helpers, an optional boolean "isRegister" extra, its
 * views, and main-thread dispatch for UI calls. init_ registers the activity as a view listener,
 * sets the helpers and reads the extra, all before the base onCreate. After that, onCreate sets
 * the layout itself, which fires onViewChanged, and that binds the views and loads the page.
 * IntentBuilder_ can put the extra on the launch intent.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.RemoteConfig_;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.util.CheckGPSUtils_;
import com.mm.neopanicguard.neopg.view.ProgressWheelWithAlarm;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ShowInterestActivity_
    extends ShowInterestActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * The value is "isRegister".
     */
    public final static String IS_REGISTER_EXTRA = "isRegister";
    /**
     * Each setContentView override fires this instance field directly, so the listener registered
     * in init_ is still notified after onCreate has restored the previous current notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the base onCreate and after the notifier is restored. So
        // onViewChanged, and with it loadPage, runs only once base creation is done.
        setContentView(R.layout.activity_show_interest);
    }

    @Override
    public <T
        extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mGpsUtils = CheckGPSUtils_.getInstance_(this);
        mRemoteConfig = RemoteConfig_.getInstance_(this);
        // Extras are read before super.onCreate, so isRegister already holds its launch value by
        // the time loadPage runs.
        injectExtras_();
        apiAction = new ServerApiAction_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Any later content change also calls onViewChanged again, which calls loadPage again.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ShowInterestActivity_.IntentBuilder_ intent(Context context) {
        return new ShowInterestActivity_.IntentBuilder_(context);
    }

    public static ShowInterestActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ShowInterestActivity_.IntentBuilder_(fragment);
    }

    public static ShowInterestActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ShowInterestActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        progressLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.progress_layout));
        shakeProgressWheel = ((ProgressWheelWithAlarm) hasViews.internalFindViewById(R.id.shake_progress_build));
        profileNameTextView = ((TextView) hasViews.internalFindViewById(R.id.profile_name_textview));
        // webView is assigned just before loadPage is called, so a layout without that id would
        // leave it null when loadPage runs.
        webView = ((WebView) hasViews.internalFindViewById(R.id.webView));
        tuneSupportActionBar();
        addAppStateListener();
        // Order: action bar setup and the app-state listener come first, then the bar is hidden,
        // then the page is loaded.
        hideActionBar();
        loadPage();
    }

    /**
     * With no extras, or without the "isRegister" key, the field keeps its previous value. For
     * example, intent(ctx).isRegister(true).start() stores true under "isRegister", and this
     * method copies that true into the field.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(IS_REGISTER_EXTRA)) {
                isRegister = extras_.getBoolean(IS_REGISTER_EXTRA);
            }
        }
    }

    /**
     * Reads the extras again whenever setIntent is called, so a replacement intent can change
     * isRegister. The page is not reloaded here.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Queues the base dialog call on the main thread with zero delay and returns before the dialog
     * appears.
     */
    @Override
    protected void showErrorDialog(final String errorCode) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ShowInterestActivity_.super.showErrorDialog(errorCode);
            }

        }
        , 0);
    }

    @Override
    protected void showErrorDialog(final String title, final String errorCode) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ShowInterestActivity_.super.showErrorDialog(title, errorCode);
            }

        }
        , 0);
    }

    /**
     * The progress and dialog wrappers below all use the same queuing, so their base bodies run on
     * the main thread in the order they were called.
     */
    @Override
    protected void revertProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ShowInterestActivity_.super.revertProgress();
            }

        }
        , 0);
    }

    @Override
    protected void hideProgrestBar() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ShowInterestActivity_.super.hideProgrestBar();
            }

        }
        , 0);
    }

    @Override
    public void showProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ShowInterestActivity_.super.showProgressDialog();
            }

        }
        , 0);
    }

    @Override
    public void hideProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ShowInterestActivity_.super.hideProgressDialog();
            }

        }
        , 0);
    }

    /**
     * Keeps whichever fragment kind was passed in. A support fragment wins over a framework
     * fragment, and either one wins over the bare context, when starting for a result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ShowInterestActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ShowInterestActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ShowInterestActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ShowInterestActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            }
            else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                }
                else {
                    // If the context is not an Activity, it is launched with a plain startActivity
                    // and requestCode is ignored.
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    }
                    else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stores the flag as a boolean extra under IS_REGISTER_EXTRA and casts back to this
         * builder type so calls can be chained.
         */
        public ShowInterestActivity_.IntentBuilder_ isRegister(boolean isRegister) {
            return ((ShowInterestActivity_.IntentBuilder_) super.extra(IS_REGISTER_EXTRA, isRegister));
        }

    }

}
