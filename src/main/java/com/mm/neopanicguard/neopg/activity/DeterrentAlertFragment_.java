/*
 * Hosts the alert screen fragment as an AndroidAnnotations subclass that adds dependency setup,
 * view binding, click wiring and thread hops around the base fragment. In onCreate, init_
 * registers the fragment with its own notifier and obtains the camera manager and API action.
 * onCreateView keeps the root view, and onViewCreated then fires the notifier so onViewChanged can
 * look up the views, attach click handlers and run the base setup methods. Several overridden
 * methods re-dispatch their base implementation, one to the main thread and four to a background
 * executor. onDestroyView clears every bound reference so a later view creation rebinds from
 * scratch.
 */
package com.mm.neopanicguard.neopg.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.video.CameraManager_;
import com.mm.neopanicguard.neopg.view.ProgressWheelWithAlarm;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DeterrentAlertFragment_
        extends DeterrentAlertFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Listener list owned by this fragment. init_ registers the fragment into it while it is the
     * active notifier, and onViewCreated fires it so onViewChanged binds the views.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root of the fragment's layout, set in onCreateView and cleared in onDestroyView. Every view
     * lookup goes through it.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one so the registration in init_ lands here.
        // The previous notifier is kept and put back once onCreate finishes, which leaves other
        // components' registrations untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so cameraManager and apiAction are already set when the base
        // class's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView every lookup yields null, which the null
        // checks in onViewChanged treat as an absent view.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may supply its own view. Only when it returns null is activity_alert
        // inflated, and it is not attached to container because the fragment manager does that.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate((R.layout.activity_alert), container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the root and every bound view so the fragment, which can outlive its view, keeps
        // nothing from the destroyed hierarchy. onViewChanged rebinds them all on the next
        // onViewCreated.
        contentView_ = null;
        progressLayout = null;
        shakeProgressWheel = null;
        profileNameTextView = null;
        chatButtonRoot = null;
        chatButton = null;
        videoSendingTextView = null;
        account_name_text_view = null;
        alert_text_view = null;
        gps_text_view = null;
        video_text_view = null;
        video_text_layout = null;
        avatarImageView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the view exists, so contentView_ is set and
        // internalFindViewById can resolve the ids.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // Both collaborators are tied to the hosting activity. getActivity() is non-null here
        // because onCreate runs while the fragment is attached.
        cameraManager = CameraManager_.getInstance_(getActivity());
        apiAction = new ServerApiAction_(getActivity());
    }

    /**
     * Returned builders create this subclass, so fragments built this way get the binding and
     * threading overrides.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the layout lacks the id and the field then stays null. The
        // four clickable views below get a listener only when they are found.
        progressLayout = (RelativeLayout) hasViews.internalFindViewById(R.id.progress_layout);
        shakeProgressWheel = (ProgressWheelWithAlarm) hasViews.internalFindViewById(R.id.shake_progress_build);
        profileNameTextView = (TextView) hasViews.internalFindViewById(R.id.profile_name_textview);
        chatButtonRoot = hasViews.internalFindViewById(R.id.chatsButtonRoot);
        chatButton = (ImageView) hasViews.internalFindViewById(R.id.chatsButton);
        videoSendingTextView = (TextView) hasViews.internalFindViewById(R.id.video_sending_text_view);
        account_name_text_view = (TextView) hasViews.internalFindViewById(R.id.account_name_text_view);
        alert_text_view = (TextView) hasViews.internalFindViewById(R.id.alert_text_view);
        gps_text_view = (TextView) hasViews.internalFindViewById(R.id.gps_text_view);
        video_text_view = (TextView) hasViews.internalFindViewById(R.id.video_text_view);
        video_text_layout = (LinearLayout) hasViews.internalFindViewById(R.id.video_text_layout);
        avatarImageView = (ImageView) hasViews.internalFindViewById(com.mm.hollieguard.R.id.avatarImageView);
        View view_call_999 = hasViews.internalFindViewById(R.id.tv_call_999);
        View view_cancel_alert_layout = hasViews.internalFindViewById(R.id.cancel_alert_layout);
        View view_cancel_alert_textview = hasViews.internalFindViewById(R.id.tv_cancel_alert);
        if (chatButton != null) {
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeterrentAlertFragment_.this.onOpenChat();
                }
            });
        }
        if (view_call_999 != null) {
            view_call_999.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeterrentAlertFragment_.this.onCall999();
                }
            });
        }
        if (view_cancel_alert_layout != null) {
            view_cancel_alert_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeterrentAlertFragment_.this.cancelAlert();
                }
            });
        }
        if (view_cancel_alert_textview != null) {
            view_cancel_alert_textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeterrentAlertFragment_.this.cancelAlertWithTextView();
                }
            });
        }

        // Runs only after all fields and listeners are bound, in a fixed order: map setup,
        // afterViews, icon redraw, avatar, then the remaining view setup.
        initMap();

        afterViews();

        redrawIcons();
        updateAvatar();
        initViews();
    }

    @Override
    protected void hideProgressWheel() {
        // Posts the base implementation to the main thread with no delay and no task id, so code
        // on a background thread can call it and still touch views safely.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DeterrentAlertFragment_.super.hideProgressWheel();
            }
        }, 0L);
    }

    @Override
    protected void sendDangerZoneRequest() {
        // Runs the base request off the main thread. Any Throwable goes to the default uncaught
        // exception handler rather than being lost inside the executor. loginToChat, openChat and
        // stopRecording below follow the same pattern.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DeterrentAlertFragment_.super.sendDangerZoneRequest();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void loginToChat() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DeterrentAlertFragment_.super.loginToChat();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void openChat() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DeterrentAlertFragment_.super.openChat();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void stopRecording() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DeterrentAlertFragment_.super.stopRecording();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, DeterrentAlertFragment> {
        @Override
        public DeterrentAlertFragment build() {
            // Instantiates this subclass rather than the base class so the binding and thread hops
            // apply, then attaches the arguments collected by the builder.
            DeterrentAlertFragment_ fragment_ = new DeterrentAlertFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
