/*
 * Binds the confirm-number screen to its layout and moves its work onto the right threads.
 * onCreate installs this instance's notifier while init_ injects the helpers, then restores the
 * previous one. The base onCreate's setContentView goes through the overrides here, which fire
 * onViewChanged to bind the phone field and picker, attach the back and submit handlers and call
 * setOldPhone. doUpdate runs on a background executor, while doFinish and the dialog helpers are
 * posted to the main thread.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.RemoteConfig_;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse;
import com.mm.neopanicguard.neopg.util.CheckGPSUtils_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConfirmNumberActivity_ extends ConfirmNumberActivity
    implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration inside init_ attaches to this instance's notifier because it is the
        // current one at that moment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // No setContentView follows here, because the base onCreate's own setContentView call
        // reaches the overrides below and fires onViewChanged.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * mRegistrationManager must be set here, before the view binding, because setOldPhone reads
     * its country list.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mGpsUtils = CheckGPSUtils_.getInstance_(this);
        mRemoteConfig = RemoteConfig_.getInstance_(this);
        mRegistrationManager = RegistrationManager_.getInstance_(this);
        apiAction = new ServerApiAction_(this);
    }

    /**
     * Each overload notifies after inflating, so onViewChanged rebinds views and listeners on any
     * content change.
     */
    @Override
    public void setContentView(int layoutResID) {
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

    /**
     * Opens this screen through ConfirmNumberActivity_, so the view binding and thread routing
     * defined here apply.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    /**
     * Views are looked up first. setOldPhone runs last because it writes into editTextPhone and
     * countryPickerView, which must already be assigned.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        progressLayout = hasViews.internalFindViewById(R.id.progress_layout);
        shakeProgressWheel = hasViews.internalFindViewById(R.id.shake_progress_build);
        profileNameTextView = hasViews.internalFindViewById(R.id.profile_name_textview);
        editTextPhone = hasViews.internalFindViewById(com.mm.hollieguard.R.id.editTextPhone);
        countryPickerView = hasViews.internalFindViewById(com.mm.hollieguard.R.id.countryPickerView);
        {
            // The back and submit views are not kept in fields; each one gets a listener only if
            // it is present in the layout.
            View view = hasViews.internalFindViewById(com.mm.hollieguard.R.id.backButtonRoot);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ConfirmNumberActivity_.this.onBack();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(com.mm.hollieguard.R.id.buttonSubmit);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ConfirmNumberActivity_.this.done();
                    }
                });
            }
        }
        tuneSupportActionBar();
        addAppStateListener();
        setOldPhone();
    }

    /**
     * Posts the base call to the main thread so it can be made from any thread; the other UI
     * wrappers below follow the same pattern.
     */
    @Override
    protected void showErrorDialog(final String err) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmNumberActivity_.super.showErrorDialog(err);
            }
        }, 0L);
    }

    @Override
    protected void showErrorDialog(final String title, final String err) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmNumberActivity_.super.showErrorDialog(title, err);
            }
        }, 0L);
    }

    @Override
    protected void revertProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmNumberActivity_.super.revertProgress();
            }
        }, 0L);
    }

    @Override
    protected void hideProgrestBar() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmNumberActivity_.super.hideProgrestBar();
            }
        }, 0L);
    }

    @Override
    public void showProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmNumberActivity_.super.showProgressDialog();
            }
        }, 0L);
    }

    @Override
    public void hideProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmNumberActivity_.super.hideProgressDialog();
            }
        }, 0L);
    }

    /**
     * doFinish reads views and shows dialogs, so it is posted to the main thread even though it is
     * called from the background doUpdate.
     */
    @Override
    void doFinish(final DefaultJsonResponse resp) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmNumberActivity_.super.doFinish(resp);
            }
        }, 0L);
    }

    /**
     * Runs the base doUpdate, including its synchronous updateMobile call, off the main thread.
     * The progress dialog that done opened stays up until the posted doFinish hides it.
     */
    @Override
    void doUpdate(final String phone, final String code) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    ConfirmNumberActivity_.super.doUpdate(phone, code);
                } catch (Throwable e) {
                    // A Throwable from the base method goes to the default uncaught-exception
                    // handler instead of vanishing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the Intent for this screen. The fragment constructors use the fragment's activity as
     * the context and keep the fragment for routing the result.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ConfirmNumberActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ConfirmNumberActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ConfirmNumberActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Tries the support fragment first, then the platform fragment, then an Activity context.
         * A plain Context falls back to startActivity, which drops the request code, so no result
         * comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
