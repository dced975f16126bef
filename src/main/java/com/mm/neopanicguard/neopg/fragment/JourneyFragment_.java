/*
 * Subclass of JourneyFragment that keeps the view returned by the superclass's onCreateView and
 * answers internalFindViewById from it. During onCreate it installs its own OnViewChangedNotifier
 * as the current one, and it notifies that notifier once onViewCreated has run. Instances come
 * from builder(), which hands the builder's arguments bundle to the new fragment.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that keeps the inflated view for lookups. JourneyFragment binds nothing, so this adds
 * no behaviour of its own.
 */
public final class JourneyFragment_
    extends JourneyFragment
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public JourneyFragment_() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, so it can be put back after init_
        // and super.onCreate. Any view-change listeners registered in between attach to this
        // fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The stored view is whatever the superclass returns, which may be null, and in that case
        // lookups also return null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view after the superclass call makes later lookups return null and stops
        // the fragment holding the old view tree.
        contentView_ = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notification comes only after the view exists, so registered listeners can already find
        // views through internalFindViewById.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static JourneyFragment_.FragmentBuilder_ builder() {
        return new JourneyFragment_.FragmentBuilder_();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<JourneyFragment_.FragmentBuilder_, JourneyFragment>
    {

        @Override
        public JourneyFragment build() {
            // build makes a JourneyFragment_ rather than a JourneyFragment, so the returned
            // fragment carries these overrides.
            JourneyFragment_ fragment_ = new JourneyFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
