/*
 * Binds views and wires listeners for PersonalStealthAlertFragment through the AndroidAnnotations
 * runtime. onCreate registers the fragment with its own OnViewChangedNotifier and creates
 * cameraManager and apiAction. onCreateView inflates activity_personal_alert when the parent
 * returns no view. onViewCreated then fires onViewChanged, which looks up the views, attaches
 * click handlers and runs initMap, afterViews, setupImage and checkAlarmStatus in that order.
 * Several base methods are overridden to run through the UI-thread or background executors, and
 * onDestroyView clears each view field that onViewChanged sets.
 */
package com.mm.neopanicguard.neopg.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public final class PersonalStealthAlertFragment_ extends PersonalStealthAlertFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's own notifier is swapped in only around init_ and super.onCreate, so the
        // registration in init_ attaches this fragment to onViewChangedNotifier_. The previous
        // notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because contentView_ is unset
        // at those times.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the base class takes precedence. The layout is inflated with
        // attachToRoot false because the fragment manager adds the returned view to the container
        // itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.activity_personal_alert, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are dropped here and bound again by onViewChanged when a new view is created.
        contentView_ = null;
        progressLayout = null;
        shakeProgressWheel = null;
        profileNameTextView = null;
        chatButtonRoot = null;
        chatButton = null;
        backgrondsLayout = null;
        addimageTextview = null;
        btnTapToCancel = null;
        btnDoubleTapToCancel = null;
        alert = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Runs while onCreate has onViewChangedNotifier_ swapped in, so this listener lands on
        // that notifier. cameraManager and apiAction are built from the current activity.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        cameraManager = CameraManager_.getInstance_(getActivity());
        apiAction = new ServerApiAction_(getActivity());
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewChanged fires only after the base onViewCreated has returned.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Offers an alternative to getInstance: the builder collects arguments in its args bundle, and
     * build() attaches them to a new instance.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup goes through internalFindViewById, so an id missing from the layout leaves
        // its field null.
        progressLayout = hasViews.internalFindViewById(R.id.progress_layout);
        shakeProgressWheel = hasViews.internalFindViewById(R.id.shake_progress_build);
        profileNameTextView = hasViews.internalFindViewById(R.id.profile_name_textview);
        chatButtonRoot = hasViews.internalFindViewById(R.id.chatsButtonRoot);
        chatButton = hasViews.internalFindViewById(R.id.chatsButton);
        backgrondsLayout = hasViews.internalFindViewById(R.id.alert_bg);
        addimageTextview = hasViews.internalFindViewById(R.id.addimage_textview);
        btnTapToCancel = hasViews.internalFindViewById(R.id.btnTapToCancel);
        btnDoubleTapToCancel = hasViews.internalFindViewById(R.id.btnDoubleTapToCancel);
        alert = hasViews.internalFindViewById(R.id.alert_in_progress);
        // tv_call_999 is needed only for its click handler, so it is kept as a local.
        View view_tv_call_999 = hasViews.internalFindViewById(R.id.tv_call_999);

        if (chatButton != null) {
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PersonalStealthAlertFragment_.this.onOpenChat();
                }
            });
        }
        if (view_tv_call_999 != null) {
            view_tv_call_999.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PersonalStealthAlertFragment_.this.onCall999();
                }
            });
        }
        if (btnTapToCancel != null) {
            btnTapToCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PersonalStealthAlertFragment_.this.cancelAlert();
                }
            });
        }
        // setupImage and checkAlarmStatus read fields bound above, so these calls must come after
        // the lookups and in this order.
        initMap();
        afterViews();
        setupImage();
        checkAlarmStatus();
    }

    @Override
    protected void hideProgressWheel() {
        // Hands the base hideProgressWheel to UiThreadExecutor with an empty id and zero delay, so
        // the view change runs on the UI thread whichever thread calls this.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PersonalStealthAlertFragment_.super.hideProgressWheel();
            }
        }, 0L);
    }

    @Override
    protected void sendDangerZoneRequest() {
        // Runs the base request on the background executor with an empty id, no delay and an empty
        // serial. Any Throwable is passed to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PersonalStealthAlertFragment_.super.sendDangerZoneRequest();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void loginToChat() {
        // Follows the sendDangerZoneRequest pattern, so the base loginToChat runs off the caller's
        // thread and failures go to the default handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PersonalStealthAlertFragment_.super.loginToChat();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void openChat() {
        // The base openChat runs in a background task and reports any Throwable the same way.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PersonalStealthAlertFragment_.super.openChat();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void stopRecording() {
        // The base stopRecording also runs in a background task, so this call returns before
        // recording stops.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PersonalStealthAlertFragment_.super.stopRecording();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the same subclass as getInstance, but with whatever arguments were set on the
     * builder.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, PersonalStealthAlertFragment> {

        @Override
        public PersonalStealthAlertFragment build() {
            PersonalStealthAlertFragment_ fragment_ = new PersonalStealthAlertFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
