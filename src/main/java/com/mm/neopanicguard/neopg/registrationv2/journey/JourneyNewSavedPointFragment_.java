package com.mm.neopanicguard.neopg.registrationv2.journey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mm.neopanicguard.neopg.objects.AdressesGson;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that runs the save, delete and place-search requests off the UI thread and shows the
 * search results on the UI thread.
 */
public final class JourneyNewSavedPointFragment_
    extends JourneyNewSavedPointFragment
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public JourneyNewSavedPointFragment_() {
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
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Later lookups return null and the fragment stops holding the destroyed view.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static JourneyNewSavedPointFragment_.FragmentBuilder_ builder() {
        return new JourneyNewSavedPointFragment_.FragmentBuilder_();
    }

    /**
     * Runs on a background thread.
     */
    @Override
    public void addNewPoint() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    JourneyNewSavedPointFragment_.super.addNewPoint();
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
    public void deleteSavedPoint(final String id) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    JourneyNewSavedPointFragment_.super.deleteSavedPoint(id);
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
                    JourneyNewSavedPointFragment_.super.getPlaces(text);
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
                JourneyNewSavedPointFragment_.super.updateListFromGooglePlaces(adressesGson);
            }

        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<JourneyNewSavedPointFragment_.FragmentBuilder_, JourneyNewSavedPointFragment>
    {

        @Override
        public JourneyNewSavedPointFragment build() {
            // Builds the subclass, so the wiring above applies, but returns the base type.
            JourneyNewSavedPointFragment_ fragment_ = new JourneyNewSavedPointFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
