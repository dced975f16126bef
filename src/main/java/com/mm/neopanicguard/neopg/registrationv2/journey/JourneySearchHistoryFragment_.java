package com.mm.neopanicguard.neopg.registrationv2.journey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that keeps the inflated view for lookups. The history list binds nothing, so this adds
 * no behaviour of its own.
 */
public final class JourneySearchHistoryFragment_
    extends JourneySearchHistoryFragment
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public JourneySearchHistoryFragment_() {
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

    public static JourneySearchHistoryFragment_.FragmentBuilder_ builder() {
        return new JourneySearchHistoryFragment_.FragmentBuilder_();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<JourneySearchHistoryFragment_.FragmentBuilder_, JourneySearchHistoryFragment>
    {

        @Override
        public JourneySearchHistoryFragment build() {
            // Builds the subclass, so the wiring above applies, but returns the base type.
            JourneySearchHistoryFragment_ fragment_ = new JourneySearchHistoryFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
