/*
 * Binds BaseAlertFragment to its layout through AndroidAnnotations. onCreate injects cameraManager
 * and apiAction before the base onCreate runs, and onViewCreated triggers onViewChanged, which
 * binds the view fields, attaches the click handlers and then calls initMap and afterViews.
 * Several base methods are overridden so their bodies run on a background executor or on the UI
 * thread, onDestroyView clears the view references, and the builder creates configured instances.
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

public final class BaseAlertFragment_ extends BaseAlertFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier while init_ runs, so the listener registration lands
        // in it, and restores the previous notifier afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, which is why onViewChanged
        // checks the optional views for null.
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these fields lets Timer and chat callbacks that arrive after the view is gone
        // see null, which the base class checks before touching them.
        contentView_ = null;
        progressLayout = null;
        shakeProgressWheel = null;
        profileNameTextView = null;
        chatButtonRoot = null;
        chatButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Injected before super.onCreate, so the base class can use them from its first lifecycle
        // method onward.
        cameraManager = CameraManager_.getInstance_(getActivity());
        apiAction = new ServerApiAction_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Binding happens before initMap and afterViews run, because afterViews reads
        // chatButtonRoot and getView().
        progressLayout = (RelativeLayout) hasViews.internalFindViewById(R.id.progress_layout);
        shakeProgressWheel = (ProgressWheelWithAlarm) hasViews.internalFindViewById(R.id.shake_progress_build);
        profileNameTextView = (TextView) hasViews.internalFindViewById(R.id.profile_name_textview);
        chatButtonRoot = hasViews.internalFindViewById(R.id.chatsButtonRoot);
        chatButton = (ImageView) hasViews.internalFindViewById(R.id.chatsButton);
        View view_call_999 = hasViews.internalFindViewById(R.id.tv_call_999);
        if (chatButton!= null) {
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOpenChat();
                }
            });
        }
        if (view_call_999!= null) {
            view_call_999.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCall999();
                }
            });
        }
        // The map is set up before afterViews, so the alert screen's own setup runs against an
        // initialised map.
        initMap();
        afterViews();
    }

    @Override
    protected void hideProgressWheel() {
        // revertProgress calls this from a Timer thread, so the base implementation is posted to
        // the UI thread instead of changing the view directly.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                BaseAlertFragment_.super.hideProgressWheel();
            }
        };
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    protected void sendDangerZoneRequest() {
        // Runs the base body on a background thread; any Throwable goes to the default
        // uncaught-exception handler instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BaseAlertFragment_.super.sendDangerZoneRequest();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void loginToChat() {
        // Only the login call runs off the UI thread; the base method itself switches back with
        // runOnUiThread for each change to the chat button.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BaseAlertFragment_.super.loginToChat();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void openChat() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BaseAlertFragment_.super.openChat();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void stopRecording() {
        // Releasing the camera runs in the background, so finish and onDestroy return before
        // recording has actually stopped.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BaseAlertFragment_.super.stopRecording();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, BaseAlertFragment> {


        /**
         * Returns the subclass rather than the base class, so instances made by the builder get
         * the view binding and injection, with the builder's args attached.
         */
        @Override
        public BaseAlertFragment build() {
            BaseAlertFragment_ fragment_ = new BaseAlertFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
