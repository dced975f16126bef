/*
 * Binds the journey-confirmation screen to its layout and routes selected base-class calls to the
 * right thread. onCreate installs this instance's view-change notifier, injects helpers in init_,
 * runs the base onCreate, restores the previous notifier and then inflates the layout. That
 * inflation fires onViewChanged, which looks up the views, wires the three click handlers and runs
 * the screen's setup methods. The dialog, progress, map and home methods are posted to the main
 * thread, while savePlace, getRoutPoints and sendStartJourney run on a background executor.
 * IntentBuilder_ builds the Intent that opens this screen.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.RemoteConfig_;
import com.mm.neopanicguard.neopg.api.GetDirectionsFromGoogle_;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse;
import com.mm.neopanicguard.neopg.objects.Place;
import com.mm.neopanicguard.neopg.util.CheckGPSUtils_;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConfirmJourneyActivity_ extends ConfirmJourneyActivity
    implements HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier: only listeners registered while it is installed, as in init_, are
     * told when the content view changes.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing this instance's notifier first makes the registration inside init_ attach
        // onViewChanged to it rather than to whatever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the helper fields are already set when the base class's
        // onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back the notifier that was current before, so the swap does not outlast this call.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflation goes through the overridden setContentView, which fires onViewChanged and
        // assigns the view fields; until this line those fields are unset.
        setContentView(R.layout.activity_confirm_journey);
    }

    /**
     * Lets the notifier look up views on this activity; an id that is absent from the layout
     * yields null.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Assigns the helper singletons and new API objects; setUpstartLocationIfNeeded is called only
     * after all four are set.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mGpsUtils = CheckGPSUtils_.getInstance_(this);
        mRemoteConfig = RemoteConfig_.getInstance_(this);
        apiAction = new ServerApiAction_(this);
        getDirectionsFromGoogle = new GetDirectionsFromGoogle_(this);
        setUpstartLocationIfNeeded();
    }

    /**
     * Each setContentView overload notifies after inflating, so any later content change re-runs
     * onViewChanged and rebinds views and listeners.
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
     * Starting point for opening this screen: the builder's Intent targets
     * ConfirmJourneyActivity_, so callers get the subclass with the binding and threading defined
     * here.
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
     * Runs on each content-view change. It assigns the view fields, then attaches click listeners
     * only to views that exist, so a layout lacking one of them skips that handler instead of
     * failing.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        progressLayout = hasViews.internalFindViewById(R.id.progress_layout);
        shakeProgressWheel = hasViews.internalFindViewById(R.id.shake_progress_build);
        profileNameTextView = hasViews.internalFindViewById(R.id.profile_name_textview);
        startAddressTextview = hasViews.internalFindViewById(R.id.start_address_textview);
        update_your_contacts = hasViews.internalFindViewById(com.mm.hollieguard.R.id.textView);
        finishAddressTextview = hasViews.internalFindViewById(R.id.finish_address_textview);
        startAddressEditText = hasViews.internalFindViewById(R.id.start_address_edittext);
        finishAddresseEditText = hasViews.internalFindViewById(R.id.finish_address_edittext);
        finishImageView = hasViews.internalFindViewById(R.id.save_finish_image_view);
        startImageView = hasViews.internalFindViewById(R.id.save_start_image_view);
        finishMarkerImageView = hasViews.internalFindViewById(R.id.finish_image_view);
        startMarkerImageView = hasViews.internalFindViewById(R.id.start_image_view);
        startJourney = hasViews.internalFindViewById(R.id.start_journey);
        start_container = hasViews.internalFindViewById(R.id.start_container);
        dest_container = hasViews.internalFindViewById(R.id.dest_container);
        if (startImageView != null) {
            startImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfirmJourneyActivity_.this.saveStart();
                }
            });
        }
        if (finishImageView != null) {
            finishImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfirmJourneyActivity_.this.saveDestination();
                }
            });
        }
        if (startJourney != null) {
            startJourney.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfirmJourneyActivity_.this.startJourneyClicked();
                }
            });
        }
        // These setup calls run only after every field above has been assigned. initMap runs last,
        // after initAddressPicker.
        tuneSupportActionBar();
        addAppStateListener();
        updateBrandName();
        setWhiteMarkers();
        hideActionBar();
        initAddressPicker();
        initMap();
    }

    /**
     * Posts the base dialog call to the main thread with no delay, so it can be called from the
     * background tasks below. Each UI wrapper down to goToHome follows the same pattern.
     */
    @Override
    protected void showErrorDialog(final String err) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmJourneyActivity_.super.showErrorDialog(err);
            }
        }, 0L);
    }

    @Override
    protected void showErrorDialog(final String title, final String err) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmJourneyActivity_.super.showErrorDialog(title, err);
            }
        }, 0L);
    }

    @Override
    protected void revertProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmJourneyActivity_.super.revertProgress();
            }
        }, 0L);
    }

    @Override
    protected void hideProgrestBar() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmJourneyActivity_.super.hideProgrestBar();
            }
        }, 0L);
    }

    @Override
    public void showProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmJourneyActivity_.super.showProgressDialog();
            }
        }, 0L);
    }

    @Override
    public void hideProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmJourneyActivity_.super.hideProgressDialog();
            }
        }, 0L);
    }

    /**
     * The arguments are final so the posted Runnable can capture them; the map animation itself
     * runs in the base method on the main thread.
     */
    @Override
    void animateToPoints(final ArrayList<LatLng> pointList, final boolean zoomToEdgesOfPath) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmJourneyActivity_.super.animateToPoints(pointList, zoomToEdgesOfPath);
            }
        }, 0L);
    }

    @Override
    void goToHome(final DefaultJsonResponse resp) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConfirmJourneyActivity_.super.goToHome(resp);
            }
        }, 0L);
    }

    /**
     * Runs the base savePlace on a background executor thread and returns at once, passing no
     * result back to the caller.
     */
    @Override
    void savePlace(final Place place, final String placeType) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    ConfirmJourneyActivity_.super.savePlace(place, placeType);
                } catch (Throwable e) {
                    // Any Throwable from the base method is handed to the default
                    // uncaught-exception handler, so the failure is reported instead of being lost
                    // inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same background dispatch as savePlace, so the base route lookup does not run on the caller's
     * thread.
     */
    @Override
    void getRoutPoints() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    ConfirmJourneyActivity_.super.getRoutPoints();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same background dispatch. The call returns before the base method finishes, so callers
     * cannot rely on its effects immediately afterwards.
     */
    @Override
    void sendStartJourney() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    ConfirmJourneyActivity_.super.sendStartJourney();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the Intent for this screen. The fragment constructors use the fragment's activity as
     * the context and keep the fragment, so a result can be routed back to it.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ConfirmJourneyActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ConfirmJourneyActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ConfirmJourneyActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Chooses the launcher in this order: support fragment, platform fragment, then an
         * Activity context. Any other Context falls back to startActivity, which ignores the
         * request code, so no result is delivered.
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
