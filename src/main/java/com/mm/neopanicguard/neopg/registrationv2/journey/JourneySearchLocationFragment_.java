package com.mm.neopanicguard.neopg.registrationv2.journey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mm.neopanicguard.neopg.api.ServerApiAction_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that adds the map once the view exists and injects apiAction.
 */
public final class JourneySearchLocationFragment_
    extends JourneySearchLocationFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public JourneySearchLocationFragment_() {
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

    public static JourneySearchLocationFragment_.FragmentBuilder_ builder() {
        return new JourneySearchLocationFragment_.FragmentBuilder_();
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
                    JourneySearchLocationFragment_.super.sendDangerZoneRequest();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<JourneySearchLocationFragment_.FragmentBuilder_, JourneySearchLocationFragment>
    {

        @Override
        public JourneySearchLocationFragment build() {
            // Builds the subclass, so the wiring above applies, but returns the base type.
            JourneySearchLocationFragment_ fragment_ = new JourneySearchLocationFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
