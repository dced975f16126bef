package com.mm.neopanicguard.neopg.registrationv2.journeybt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.objects.AdressesGson;
import com.mm.neopanicguard.neopg.objects.Place;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that adds the map once the view exists, injects apiAction, and moves the route,
 * geocoding, place search and save calls off the UI thread. Its simple name is what the tutorial
 * looks up for this screen.
 */
public final class JourneyFirstFragment_
    extends JourneyFirstFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public JourneyFirstFragment_() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance notifier stays installed while init_ and super.onCreate run, so listeners
        // registered there attach to this fragment. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so lookups return null
        // instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view wins; the annotated layout is inflated only when it returns none.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_journey_bt_first, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Later lookups return null and the fragment stops holding the destroyed view.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Assigned before super.onCreate, so BaseMapFragment.onCreate sets its root URL.
        apiAction = new ServerApiAction_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, and through it initMap, after the base onViewCreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static JourneyFirstFragment_.FragmentBuilder_ builder() {
        return new JourneyFirstFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The map is added only once the content view exists.
        initMap();
    }

    /**
     * Runs on a background thread.
     */
    @Override
    protected void sendDangerZoneRequest() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    JourneyFirstFragment_.super.sendDangerZoneRequest();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Runs on a background thread.
     */
    @Override
    public void getRoutPointsFromGoogle() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    JourneyFirstFragment_.super.getRoutPointsFromGoogle();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Runs on a background thread.
     */
    @Override
    public void addNewPoint(final Place place) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    JourneyFirstFragment_.super.addNewPoint(place);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Runs on a background thread.
     */
    @Override
    public void getAddressByCoord(final LatLng latLng) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    JourneyFirstFragment_.super.getAddressByCoord(latLng);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Runs on a background thread after 400 ms, under the id "cancellable_task" so that pending
     * searches can be cancelled together.
     */
    @Override
    public void getPlaces(final String text) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("cancellable_task", 400L, "") {

            @Override
            public void execute() {
                try {
                    JourneyFirstFragment_.super.getPlaces(text);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Runs on the UI thread.
     */
    @Override
    public void updateListFromGooglePlaces(final AdressesGson adressesGson) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                JourneyFirstFragment_.super.updateListFromGooglePlaces(adressesGson);
            }

        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<JourneyFirstFragment_.FragmentBuilder_, JourneyFirstFragment>
    {

        @Override
        public JourneyFirstFragment build() {
            // Builds the subclass, so the wiring above applies, but returns the base type.
            JourneyFirstFragment_ fragment_ = new JourneyFirstFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
