/*
 * Extends MeetingTimerFragment with argument injection and view binding through the
 * AndroidAnnotations view-change notifier. During onCreate it injects mandownFlag, hourParam,
 * minuteParam and secondsParam from the arguments, using the keys that the base newInstance
 * methods and FragmentBuilder_ write. Once the view exists, onViewChanged binds the three timer
 * text views, their root and the done button. It then connects the extension, cancel and done
 * buttons to the base handlers and calls initViews. onDestroyView clears those references again,
 * so onStateChanged finds btnDone null outside that window.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MeetingTimerFragment_
    extends MeetingTimerFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Private to this instance. onCreate swaps it in as the current notifier so that init_
     * registers this fragment on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * These values equal the base class's private key constants, which lets bundles built by
     * newInstance be read here.
     */
    public final static String MANDOWN_FLAG_ARG = "MANDOWN_PARAM";
    public final static String HOUR_PARAM_ARG = "HOUR_PARAM";
    public final static String MINUTE_PARAM_ARG = "MINUTE_PARAM";
    public final static String SECONDS_PARAM_ARG = "SECONDS_PARAM";
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The global current notifier is replaced only for the length of creation and then
        // restored. Argument injection therefore happens before the superclass onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups before onCreateView or after onDestroyView return null, and the bound fields
        // stay null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The fragment_meeting_timer layout is inflated only when the superclass supplies no view,
        // and it is not attached to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_meeting_timer, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every bound reference so that the destroyed hierarchy is not held while the
        // fragment instance remains.
        contentView_ = null;
        timerTextViewHours = null;
        timerTextViewMinutes = null;
        timerTextViewSeconds = null;
        timerTextRoot = null;
        btnDone = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Registration must come before the view is created, because onViewCreated is what
        // triggers the notifier.
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged after the superclass has handled onViewCreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MeetingTimerFragment_.FragmentBuilder_ builder() {
        return new MeetingTimerFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        timerTextViewHours = ((TextView) hasViews.internalFindViewById(R.id.textViewHours));
        timerTextViewMinutes = ((TextView) hasViews.internalFindViewById(R.id.textViewMinutes));
        timerTextViewSeconds = ((TextView) hasViews.internalFindViewById(R.id.textViewSeconds));
        timerTextRoot = hasViews.internalFindViewById(R.id.timerRoot);
        btnDone = ((Button) hasViews.internalFindViewById(R.id.done_button));
        View view_add5m_button = hasViews.internalFindViewById(R.id.add5m_button);
        View view_add15m_button = hasViews.internalFindViewById(R.id.add15m_button);
        View view_add1h_button = hasViews.internalFindViewById(R.id.add1h_button);
        View view_button_cancel_meeting = hasViews.internalFindViewById(R.id.button_cancel_meeting);
        // Each of the five click handlers is attached only if its view exists. Checks on
        // connectivity, time limits and attachment happen in the base methods they call.
        if (view_add5m_button!= null) {
            view_add5m_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeetingTimerFragment_.this.add5Min();
                }

            });
        }
        if (view_add15m_button!= null) {
            view_add15m_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeetingTimerFragment_.this.add15min();
                }

            });
        }
        if (view_add1h_button!= null) {
            view_add1h_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeetingTimerFragment_.this.add1hour();
                }

            });
        }
        if (view_button_cancel_meeting!= null) {
            view_button_cancel_meeting.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeetingTimerFragment_.this.cancelMeeting();
                }

            });
        }
        if (btnDone!= null) {
            btnDone.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeetingTimerFragment_.this.goToHome();
                }

            });
        }
        // Runs after all binding. It returns early when no activity is attached.
        initViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = this.getArguments();
        // Only keys that are present are read. A fragment made by newInstance(seconds, flag)
        // leaves hourParam and minuteParam at 0.
        if (args != null) {
            if (args.containsKey(MANDOWN_FLAG_ARG)) {
                mandownFlag = args.getBoolean(MANDOWN_FLAG_ARG);
            }
            if (args.containsKey(HOUR_PARAM_ARG)) {
                hourParam = args.getInt(HOUR_PARAM_ARG);
            }
            if (args.containsKey(MINUTE_PARAM_ARG)) {
                minuteParam = args.getInt(MINUTE_PARAM_ARG);
            }
            if (args.containsKey(SECONDS_PARAM_ARG)) {
                secondsParam = args.getInt(SECONDS_PARAM_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<MeetingTimerFragment_.FragmentBuilder_, MeetingTimerFragment>
    {


        @Override
        public MeetingTimerFragment build() {
            // Returns this subclass so that injection and binding take place, with the builder's
            // bundle as its arguments.
            MeetingTimerFragment_ fragment_ = new MeetingTimerFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public MeetingTimerFragment_.FragmentBuilder_ mandownFlag(boolean mandownFlag) {
            args.putBoolean(MANDOWN_FLAG_ARG, mandownFlag);
            return this;
        }

        public MeetingTimerFragment_.FragmentBuilder_ hourParam(int hourParam) {
            args.putInt(HOUR_PARAM_ARG, hourParam);
            return this;
        }

        public MeetingTimerFragment_.FragmentBuilder_ minuteParam(int minuteParam) {
            args.putInt(MINUTE_PARAM_ARG, minuteParam);
            return this;
        }

        public MeetingTimerFragment_.FragmentBuilder_ secondsParam(int secondsParam) {
            args.putInt(SECONDS_PARAM_ARG, secondsParam);
            return this;
        }

    }

}
