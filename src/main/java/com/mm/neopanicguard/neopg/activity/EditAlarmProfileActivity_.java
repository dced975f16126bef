/*
 * Wraps the alarm profile editing activity in an AndroidAnnotations subclass that injects its
 * helpers, binds its views and wires its clicks and toggles. onCreate runs init_ under this
 * activity's own notifier, which registers the activity and sets the GPS utility, remote config
 * and API action. It then calls setContentView. Each setContentView override fires the notifier,
 * so onViewChanged looks up the views, attaches listeners and runs the base setup steps in a fixed
 * order. Several dialog and progress methods are re-posted to the main thread, and
 * saveServerSettings runs on a background executor. IntentBuilder_ remembers which context or
 * fragment started it so that startForResult can deliver the result back to that caller.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.RemoteConfig_;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.util.CheckGPSUtils_;
import com.mm.neopanicguard.neopg.view.ProgressWheelWithAlarm;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditAlarmProfileActivity_
        extends EditAlarmProfileActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Listener list owned by this activity. It is filled by init_ and fired from each
     * setContentView override.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one while init_ registers, then restores the
        // previous one so other components' registrations are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection happens before super.onCreate so mGpsUtils, mRemoteConfig and apiAction are
        // ready when the base class's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after super.onCreate. The override below then triggers onViewChanged, so view
        // binding and all the setup calls run after the base onCreate has returned.
        setContentView(R.layout.activity_edit_alarm_profile);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Delegates to the activity's own lookup. It returns null until a content view is set, or
        // when the id is absent from the layout.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mGpsUtils = CheckGPSUtils_.getInstance_(this);
        mRemoteConfig = RemoteConfig_.getInstance_(this);
        apiAction = new ServerApiAction_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies only after the new content is in place.
        // onViewChanged therefore reruns and rebinds every time the content view is replaced.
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
     * There is one factory for each kind of starter. The fragment forms let startForResult send
     * the result to that fragment instead of to its activity.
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

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup that finds nothing leaves its field or local null. The click rows and toggles
        // below get a listener only when they are present.
        progressLayout = (RelativeLayout) hasViews.internalFindViewById(R.id.progress_layout);
        shakeProgressWheel = (ProgressWheelWithAlarm) hasViews.internalFindViewById(R.id.shake_progress_build);
        profileNameTextView = (TextView) hasViews.internalFindViewById(R.id.profile_name_textview);
        View view_save_button = hasViews.internalFindViewById(R.id.save_button);
        View view_alert_bg_row = hasViews.internalFindViewById(R.id.alert_background_row);
        View view_resetButton = hasViews.internalFindViewById(R.id.reset_button);
        View view_customizeMandownTextView = hasViews.internalFindViewById(com.mm.hollieguard.R.id.customizeMandownTextView);
        View view_tracking_row = hasViews.internalFindViewById(R.id.tracking_row);
        CompoundButton mandownActiveButton = (CompoundButton) hasViews.internalFindViewById(com.mm.hollieguard.R.id.mandown_active_button);
        CompoundButton ghostModeDefaultButton = (CompoundButton) hasViews.internalFindViewById(R.id.ghost_mode_default_button);
        CompoundButton chatSoundActiveButton = (CompoundButton) hasViews.internalFindViewById(com.mm.hollieguard.R.id.chat_sound_active_button);
        CompoundButton biometricActiveButton = (CompoundButton) hasViews.internalFindViewById(com.mm.hollieguard.R.id.biometric_active_button);
        if (view_save_button != null) {
            view_save_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditAlarmProfileActivity_.this.saveBtn();
                }
            });
        }
        if (view_alert_bg_row != null) {
            view_alert_bg_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditAlarmProfileActivity_.this.replaceAlertBG();
                }
            });
        }
        if (view_resetButton != null) {
            view_resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditAlarmProfileActivity_.this.resetSettings();
                }
            });
        }
        if (view_customizeMandownTextView != null) {
            view_customizeMandownTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditAlarmProfileActivity_.this.goToMandown();
                }
            });
        }
        if (view_tracking_row != null) {
            view_tracking_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditAlarmProfileActivity_.this.showDialogTrackingLevel();
                }
            });
        }
        // Each toggle handler receives both the new state and the button itself. These listeners
        // are attached before loadFromSettings runs, so any setChecked call there that changes a
        // button's state also reaches these handlers.
        if (mandownActiveButton != null) {
            mandownActiveButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    EditAlarmProfileActivity_.this.onMandownActiveButton(isChecked, buttonView);
                }
            });
        }
        if (ghostModeDefaultButton != null) {
            ghostModeDefaultButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    EditAlarmProfileActivity_.this.onGhostModeButton(isChecked, buttonView);
                }
            });
        }
        if (chatSoundActiveButton != null) {
            chatSoundActiveButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    EditAlarmProfileActivity_.this.onChatSoundActiveButton(isChecked, buttonView);
                }
            });
        }
        if (biometricActiveButton != null) {
            biometricActiveButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    EditAlarmProfileActivity_.this.onBiometricActiveButton(isChecked, buttonView);
                }
            });
        }

        // Setup runs in this fixed order only after all views and listeners are bound, ending with
        // initView.
        tuneSupportActionBar();
        addAppStateListener();
        hideUIByBuildConfig();
        loadFromSettings();
        hideActionBar();
        hideVideoRecordingIfNeeded();
        heartbeatHideIfNeeded();
        pulseHideIfNeeded();
        hideUOM();

        initView();
    }

    @Override
    protected void showErrorDialog(final String str) {
        // Posts the base dialog call to the main thread with no delay. str is captured as final so
        // the Runnable can read it. The other UI overrides below use the same hop so background
        // code can safely call them.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EditAlarmProfileActivity_.super.showErrorDialog(str);
            }
        }, 0L);
    }

    @Override
    protected void showErrorDialog(final String str, final String str2) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EditAlarmProfileActivity_.super.showErrorDialog(str, str2);
            }
        }, 0L);
    }

    @Override
    protected void revertProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EditAlarmProfileActivity_.super.revertProgress();
            }
        }, 0L);
    }

    @Override
    protected void hideProgrestBar() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EditAlarmProfileActivity_.super.hideProgrestBar();
            }
        }, 0L);
    }

    @Override
    public void showProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EditAlarmProfileActivity_.super.showProgressDialog();
            }
        }, 0L);
    }

    @Override
    public void hideProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EditAlarmProfileActivity_.super.hideProgressDialog();
            }
        }, 0L);
    }

    @Override
    public void saveServerSettings() {
        // Runs the base save off the main thread. A Throwable is passed to the default uncaught
        // exception handler rather than disappearing in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    EditAlarmProfileActivity_.super.saveServerSettings();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the Intent that targets this subclass. It keeps the starting fragment, if there is
     * one, so startForResult can route the result there.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EditAlarmProfileActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the context for the Intent. That context is non-null
            // only while the fragment is attached.
            super(fragment.getActivity(), EditAlarmProfileActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), EditAlarmProfileActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment is tried first, then a platform fragment, then an Activity, so
            // the result is delivered to whoever started the builder. The support fragment call
            // passes lastOptions too.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                // With a context that is not an Activity there is nowhere to deliver a result, so
                // the activity is started plainly and requestCode goes unused.
                context.startActivity(intent, lastOptions);
            }
            // Returned whichever branch ran, and built from the builder's context.
            return new PostActivityStarter(context);
        }
    }
}
