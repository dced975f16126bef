/*
 * Wraps JourneySetupPointFragment so that view lookups go through the view it inflates and
 * selected parent methods run on set threads. onCreate makes this fragment's notifier current
 * while init_ runs, and init_ registers the fragment as its own listener and creates apiAction, so
 * every onViewCreated later triggers onViewChanged and thus initMap. onCreateView keeps the
 * inflated root for internalFindViewById until onDestroyView clears it. updateListFromGooglePlaces
 * goes to the UI thread, while sendDangerZoneRequest, getPlaces and getAddressByCoord run the
 * parent code on BackgroundExecutor and pass any Throwable to the default uncaught-exception
 * handler. builder() creates instances that carry the builder's arguments.
 */
package com.mm.neopanicguard.neopg.registrationv2.journeybt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.objects.AdressesGson;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class JourneySetupPointFragment_
    extends JourneySetupPointFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds this fragment, registered during init_; fired from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root from the parent's onCreateView; null before that call and after onDestroyView.
     */
    private View contentView_;

    public JourneySetupPointFragment_() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ must run while this notifier is current, or its registration would go to whichever
        // notifier was active before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups made before onCreateView or after onDestroyView return null rather than
        // throwing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after the parent's teardown stops lookups from reaching the destroyed
        // hierarchy.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on the notifier current at this moment, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Set before super.onCreate, so the parent's onCreate can already use apiAction;
        // getActivity is the attached host at this point.
        apiAction = new ServerApiAction_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged after the parent's setup, so initMap sees a created view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static JourneySetupPointFragment_.FragmentBuilder_ builder() {
        return new JourneySetupPointFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs on every onViewCreated, so the map is set up again each time the view is recreated.
        initMap();
    }

    /**
     * This method is triggered in the UI thread
     */
    @Override
    public void updateListFromGooglePlaces(final AdressesGson addresses) {
        // Zero delay and empty id hand the parent update to the main thread, so background
        // searches can deliver results here.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                JourneySetupPointFragment_.super.updateListFromGooglePlaces(addresses);
            }
        }, 0);
    }

    /**
     * This method is triggered in a background thread
     */
    @Override
    protected void sendDangerZoneRequest() {
        // The request runs on a pool thread; this method returns immediately and gives the caller
        // no result.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    JourneySetupPointFragment_.super.sendDangerZoneRequest();
                } catch (Throwable e) {
                    // Errors are passed to the process-wide default handler for the worker thread
                    // instead of being dropped.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * This method is triggered in the Cancelable background
     */
    @Override
    public void getPlaces(final String parat) {
        // Tagged "cancellable_task" and started after 400 ms: a call at t=0 begins the parent
        // search at about t=400 ms, and pending tasks can be cancelled by that id.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("cancellable_task", 400, "") {


            @Override
            public void execute() {
                try {
                    JourneySetupPointFragment_.super.getPlaces(parat);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * This method is triggered in a background thread
     */
    @Override
    public void getAddressByCoord(final LatLng addressCoord) {
        // The coordinate lookup runs off the caller's thread and returns before it finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    JourneySetupPointFragment_.super.getAddressByCoord(addressCoord);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @SuppressWarnings("unchecked")
    public static class FragmentBuilder_
        extends FragmentBuilder<JourneySetupPointFragment_.FragmentBuilder_, JourneySetupPointFragment>
    {

        @Override
        public JourneySetupPointFragment build() {
            JourneySetupPointFragment_ fragment_ = new JourneySetupPointFragment_();
            // Builder arguments are attached before the fragment is returned.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
