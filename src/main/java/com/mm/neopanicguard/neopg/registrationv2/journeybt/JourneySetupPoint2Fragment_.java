/*
 * Wraps JourneySetupPoint2Fragment so that view lookups go through the view it inflates and
 * selected parent methods run on set threads. onCreate makes this fragment's OnViewChangedNotifier
 * the current one while init_ and the parent's onCreate run, then puts the previous one back.
 * onCreateView keeps the inflated root so internalFindViewById can search it until onDestroyView
 * clears it. updateListFromGooglePlaces hands the parent call to the UI thread, while
 * getSavedPoints, getPlaces and getAddressByCoord run theirs on BackgroundExecutor and pass any
 * Throwable to the default uncaught-exception handler. builder() returns a FragmentBuilder_ whose
 * build() gives a new instance carrying the builder's arguments.
 */
package com.mm.neopanicguard.neopg.registrationv2.journeybt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.objects.AdressesGson;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class JourneySetupPoint2Fragment_
    extends JourneySetupPoint2Fragment
    implements HasViews
{

    /**
     * Holds listeners registered while it is the current notifier during onCreate; it fires them
     * from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root returned by the parent's onCreateView; null before that call and again after
     * onDestroyView.
     */
    private View contentView_;

    public JourneySetupPoint2Fragment_() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The returned notifier is restored after super.onCreate, so registrations made outside
        // this window do not land on this fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // With no view yet, or after it is destroyed, a lookup yields null instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        // Unchecked cast: asking for the wrong T surfaces as a ClassCastException at the caller,
        // not here.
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
        // Dropping the reference after the parent tears the view down makes later lookups return
        // null.
        contentView_ = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are notified only after the parent has finished its own view setup.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static JourneySetupPoint2Fragment_.FragmentBuilder_ builder() {
        return new JourneySetupPoint2Fragment_.FragmentBuilder_();
    }

    /**
     * This method is triggered in the UI thread
     */
    @Override
    public void updateListFromGooglePlaces(final AdressesGson addresses) {
        // An empty id and zero delay hand the parent call to the main thread, so callers on a
        // worker thread can pass results here.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                JourneySetupPoint2Fragment_.super.updateListFromGooglePlaces(addresses);
            }
        }, 0);
    }

    /**
     * This method is triggered in a background thread
     */
    @Override
    public void getSavedPoints() {
        // Empty id, zero delay and empty serial: the parent call runs on a pool thread and this
        // method returns at once with nothing.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    JourneySetupPoint2Fragment_.super.getSavedPoints();
                } catch (Throwable e) {
                    // Failures are not swallowed; they go to the process-wide default handler,
                    // reported against the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * This method is triggered in a background thread
     */
    @Override
    public void getPlaces(final String parat) {
        // The task is tagged "cancellable_task" and waits 400 ms before starting, so a call at t=0
        // runs the parent search at about t=400 ms, and pending tasks can be cancelled by that id.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("cancellable_task", 400, "") {


            @Override
            public void execute() {
                try {
                    JourneySetupPoint2Fragment_.super.getPlaces(parat);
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
        // Runs the parent lookup off the caller's thread, returning before it completes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    JourneySetupPoint2Fragment_.super.getAddressByCoord(addressCoord);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @SuppressWarnings("unchecked")
    public static class FragmentBuilder_
        extends FragmentBuilder<JourneySetupPoint2Fragment_.FragmentBuilder_, JourneySetupPoint2Fragment>
    {

        @Override
        public JourneySetupPoint2Fragment build() {
            JourneySetupPoint2Fragment_ fragment_ = new JourneySetupPoint2Fragment_();
            // Arguments collected on the builder are attached before the fragment is handed out.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
