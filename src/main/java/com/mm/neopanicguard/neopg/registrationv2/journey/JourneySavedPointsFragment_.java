package com.mm.neopanicguard.neopg.registrationv2.journey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mm.neopanicguard.neopg.objects.PlaceFromXml;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that fetches the saved places off the UI thread and opens the editor on the UI thread.
 */
public final class JourneySavedPointsFragment_
    extends JourneySavedPointsFragment
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public JourneySavedPointsFragment_() {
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

    public static JourneySavedPointsFragment_.FragmentBuilder_ builder() {
        return new JourneySavedPointsFragment_.FragmentBuilder_();
    }

    /**
     * Runs on a background thread.
     */
    @Override
    public void getSavedPoints() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    JourneySavedPointsFragment_.super.getSavedPoints();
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
    public void editSavedPoint(final PlaceFromXml place) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                JourneySavedPointsFragment_.super.editSavedPoint(place);
            }

        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<JourneySavedPointsFragment_.FragmentBuilder_, JourneySavedPointsFragment>
    {

        @Override
        public JourneySavedPointsFragment build() {
            // Builds the subclass, so the wiring above applies, but returns the base type.
            JourneySavedPointsFragment_ fragment_ = new JourneySavedPointsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
