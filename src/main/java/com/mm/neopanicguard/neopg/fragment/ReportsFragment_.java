/*
 * Extends ReportsFragment with view binding through the AndroidAnnotations view-change notifier.
 * onCreate registers this fragment with its own notifier. After onViewCreated, the notifier calls
 * onViewChanged, which binds reportsList and runs initViews. There are no arguments to inject, so
 * FragmentBuilder_ only hands its bundle to the new fragment.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.neopanicguard.neopg.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ReportsFragment_
    extends ReportsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The global current notifier is swapped in only while init_ and super.onCreate run, then
        // restored, so registration lands on this instance's notifier.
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
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The fragment_reports layout is inflated only when the superclass supplies no view, and
        // it is not attached to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_reports, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A later view creation reruns initViews, which builds a fresh adapter over the same
        // reports list.
        contentView_ = null;
        reportsList = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ReportsFragment_.FragmentBuilder_ builder() {
        return new ReportsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // initViews uses reportsList at once, so it must be bound first. A layout without
        // reports_list would leave it null.
        reportsList = ((RecyclerView) hasViews.internalFindViewById(R.id.reports_list));
        initViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ReportsFragment_.FragmentBuilder_, ReportsFragment>
    {


        @Override
        public ReportsFragment build() {
            ReportsFragment_ fragment_ = new ReportsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
