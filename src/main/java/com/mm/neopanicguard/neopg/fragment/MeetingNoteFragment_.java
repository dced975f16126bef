/*
 * Extends MeetingNoteFragment with argument injection and view binding through the
 * AndroidAnnotations view-change notifier. During onCreate it reads hour, min and mandown from the
 * arguments and registers itself with its own notifier. After onViewCreated, the notifier calls
 * onViewChanged, which looks up the notes field, the submit button and the back button, attaches
 * click handlers that call startMeeting and onBack, and then runs initView and setupEdittex.
 * FragmentBuilder_ writes the same keys that injection reads, so a fragment built with
 * hour(9).min(30) starts with hour 9 and min 30.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.mm.neopanicguard.neopg.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MeetingNoteFragment_
    extends MeetingNoteFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Private to this instance. onCreate makes it the current notifier, so the registration in
     * init_ lands here and not on another fragment's notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * FragmentBuilder_ and injectFragmentArguments_ both use these key strings. If one side
     * changes alone, the value is silently not read.
     */
    public final static String MANDOWN_ARG = "MANDOWN_PARAM";
    public final static String MIN_ARG = "MINUTE_PARAM";
    public final static String HOUR_ARG = "HOUR_PARAM";
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current notifier is global state. It is swapped in before init_ and restored after
        // super.onCreate, which leaves any enclosing component's notifier unaffected. The
        // arguments are therefore injected before the superclass onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // There is no view before onCreateView or after onDestroyView. Every lookup then yields
        // null, and onViewChanged leaves the fields null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass may supply its own view. The fragment_meeting_note layout is inflated
        // only when it returns null, and it is not attached to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_meeting_note, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view and widget references lets the destroyed view hierarchy be collected
        // while the fragment instance itself lives on.
        contentView_ = null;
        notesEditText = null;
        btnSubmit = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged with this fragment as the view source, and only after the superclass
        // has finished its own onViewCreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MeetingNoteFragment_.FragmentBuilder_ builder() {
        return new MeetingNoteFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        notesEditText = ((EditText) hasViews.internalFindViewById(com.mm.hollieguard.R.id.notes_edit_text));
        btnSubmit = ((Button) hasViews.internalFindViewById(R.id.submit_button));
        View view_buttonBack = hasViews.internalFindViewById(com.mm.hollieguard.R.id.buttonBack);
        // A handler is attached only when the layout contains that view. A missing id leaves that
        // action unbound.
        if (btnSubmit!= null) {
            btnSubmit.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeetingNoteFragment_.this.startMeeting();
                }

            });
        }
        if (view_buttonBack!= null) {
            view_buttonBack.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeetingNoteFragment_.this.onBack();
                }

            });
        }
        // These run last so that they can rely on notesEditText and btnSubmit being bound already.
        initView();
        setupEdittex();
    }

    private void injectFragmentArguments_() {
        Bundle args = this.getArguments();
        // Only keys present in the bundle overwrite the fields. A missing key keeps the value the
        // field already has.
        if (args != null) {
            if (args.containsKey(HOUR_ARG)) {
                hour = args.getInt(HOUR_ARG);
            }
            if (args.containsKey(MIN_ARG)) {
                min = args.getInt(MIN_ARG);
            }
            if (args.containsKey(MANDOWN_ARG)) {
                mandown = args.getBoolean(MANDOWN_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<MeetingNoteFragment_.FragmentBuilder_, MeetingNoteFragment>
    {


        @Override
        public MeetingNoteFragment build() {
            // build returns this subclass so that injection and view binding take place. The
            // builder's args bundle becomes the fragment's arguments.
            MeetingNoteFragment_ fragment_ = new MeetingNoteFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public MeetingNoteFragment_.FragmentBuilder_ hour(int hour) {
            args.putInt(HOUR_ARG, hour);
            return this;
        }

        public MeetingNoteFragment_.FragmentBuilder_ min(int min) {
            args.putInt(MIN_ARG, min);
            return this;
        }

        public MeetingNoteFragment_.FragmentBuilder_ mandown(boolean mandown) {
            args.putBoolean(MANDOWN_ARG, mandown);
            return this;
        }

    }

}
