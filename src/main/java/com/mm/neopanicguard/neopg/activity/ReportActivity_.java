/*
 * Extends ReportActivity so that its dependencies, views and click handlers get wired in, and so
 * that its UI and network methods run on the right threads. onCreate makes this instance's
 * notifier current while init_ registers the activity as a view listener and fills the helper
 * fields, and only then runs the base onCreate. Any setContentView call then fires onViewChanged,
 * which binds the views and hooks up clicks. Overridden UI methods are queued on the main thread,
 * while sendReport runs on a background executor and calls those UI methods to report back.
 * IntentBuilder_ builds and starts the launch intent.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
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

public final class ReportActivity_
    extends ReportActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance. Listeners are added to it only while replaceNotifier has made it the
     * current notifier, and it is the notifier that each setContentView override fires.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T
        extends View> T internalFindViewById(int id) {
        // The cast is unchecked. If the caller's target type does not match the view with that id,
        // the ClassCastException is thrown at the caller's assignment, not here.
        return ((T) findViewById(id));
    }

    /**
     * The GPS and remote-config helpers come from getInstance_ factories, while a new
     * ServerApiAction_ is made for each activity instance.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mGpsUtils = CheckGPSUtils_.getInstance_(this);
        mRemoteConfig = RemoteConfig_.getInstance_(this);
        apiAction = new ServerApiAction_(this);
    }

    /**
     * Each of the three overloads notifies after the base call, so every content change, whatever
     * form it takes, triggers onViewChanged and rebinds the fields.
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
     * Starting point for a launch, such as intent(ctx).start(). The Fragment overloads take their
     * context from the fragment's activity.
     */
    public static ReportActivity_.IntentBuilder_ intent(Context context) {
        return new ReportActivity_.IntentBuilder_(context);
    }

    public static ReportActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ReportActivity_.IntentBuilder_(fragment);
    }

    public static ReportActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ReportActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A field is left null when its id is missing from the current layout. Only the
        // click-listener hookups below check for null.
        progressLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.progress_layout));
        shakeProgressWheel = ((ProgressWheelWithAlarm) hasViews.internalFindViewById(R.id.shake_progress_build));
        profileNameTextView = ((TextView) hasViews.internalFindViewById(R.id.profile_name_textview));
        reportName = ((TextView) hasViews.internalFindViewById(R.id.report_name));
        reportAddImage = ((ImageButton) hasViews.internalFindViewById(R.id.report_add_image));
        reportImageCount = ((TextView) hasViews.internalFindViewById(R.id.report_image_count));
        reportEdit = ((EditText) hasViews.internalFindViewById(R.id.report_edit));
        isAnonymous = ((CheckBox) hasViews.internalFindViewById(R.id.anonymous_tick));
        // These two views are kept only as locals, because they are needed just to attach click
        // listeners.
        View view_report_send = hasViews.internalFindViewById(R.id.report_send);
        View view_anonymous_ll = hasViews.internalFindViewById(R.id.anonymous_ll);
        // All three listeners forward to the one onClick in ReportActivity, which has to tell the
        // views apart by the view passed in.
        if (reportAddImage!= null) {
            reportAddImage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ReportActivity_.this.onClick(view);
                }

            }
            );
        }
        if (view_report_send!= null) {
            view_report_send.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ReportActivity_.this.onClick(view);
                }

            }
            );
        }
        if (view_anonymous_ll!= null) {
            view_anonymous_ll.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ReportActivity_.this.onClick(view);
                }

            }
            );
        }
        // These run after the views are bound, and run again each time the content view is set.
        tuneSupportActionBar();
        addAppStateListener();
    }

    /**
     * Wraps the base call in a Runnable and queues it on the main thread with an empty id and zero
     * delay. That lets background code such as sendReport show dialogs. The method returns before
     * the dialog appears.
     */
    @Override
    protected void showErrorDialog(final String errorCode) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReportActivity_.super.showErrorDialog(errorCode);
            }

        }
        , 0);
    }

    @Override
    protected void showErrorDialog(final String title, final String errorCode) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReportActivity_.super.showErrorDialog(title, errorCode);
            }

        }
        , 0);
    }

    /**
     * Uses the same main-thread queuing as showErrorDialog. The base revertProgress runs later,
     * not during this call.
     */
    @Override
    protected void revertProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReportActivity_.super.revertProgress();
            }

        }
        , 0);
    }

    @Override
    protected void hideProgrestBar() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReportActivity_.super.hideProgrestBar();
            }

        }
        , 0);
    }

    /**
     * The progress show and hide calls are queued in the order they are made, so a hide issued
     * after a show also runs after it on the main thread.
     */
    @Override
    public void showProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReportActivity_.super.showProgressDialog();
            }

        }
        , 0);
    }

    @Override
    public void hideProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReportActivity_.super.hideProgressDialog();
            }

        }
        , 0);
    }

    /**
     * The arguments are captured as finals so the queued Runnable passes the same values to the
     * base method once it runs on the main thread.
     */
    @Override
    public void uploadReportShowResult(final boolean isOuter, final String uploadReportResult) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReportActivity_.super.uploadReportShowResult(isOuter, uploadReportResult);
            }

        }
        , 0);
    }

    /**
     * Runs the base sendReport on a BackgroundExecutor task with empty id and serial and zero
     * delay, so the caller is not blocked. Any Throwable is handed to the default
     * uncaught-exception handler instead of staying inside the executor.
     */
    @Override
    void sendReport() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ReportActivity_.super.sendReport();
                }
                catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Holds at most one of the two fragment kinds, set by the matching constructor. startForResult
     * uses it to pick who launches the activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ReportActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ReportActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ReportActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ReportActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment takes priority, and its start call passes lastOptions too.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            }
            else {
                // A framework Fragment is used only when no support fragment was given, and it
                // also forwards lastOptions.
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                }
                else {
                    // If the context is not an Activity, no result can come back, so it falls back
                    // to a plain startActivity and requestCode is dropped.
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    }
                    else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Wraps the builder's context whichever launch branch was taken.
            return new PostActivityStarter(context);
        }

    }

}
