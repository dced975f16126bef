/*
 * Binds PanicButtonSettingsActivity through the AndroidAnnotations view-notification pattern.
 * onCreate makes this instance's notifier current while init_ registers the activity as its
 * listener. Each setContentView then fires onViewChanged, which looks up the views, attaches the
 * three click handlers and calls showDevice last. The nested builder starts this screen from a
 * context or a support fragment, with or without a request code.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.mm.neopanicguard.neopg.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of PanicButtonSettingsActivity to start instead of it. It sets the layout, binds the
 * views and the clicks (back, how it works, unpair), then shows the paired button.
 */
public final class PanicButtonSettingsActivity_ extends PanicButtonSettingsActivity
    implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, so that
        // registerOnViewChangedListener attaches this activity to its own notifier; the previous
        // one is restored right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored; the override below notifies this instance's
        // notifier, so views and clicks are bound only from here on.
        setContentView(R.layout.activity_panic_button_settings);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the field's type must match the view in the layout, or the assignment
        // throws ClassCastException.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every content change notifies, so the fields, clicks and showDevice are all redone for
        // the new layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup gives null when the id is absent from the layout; the fields are then null,
        // while the click bindings below skip missing views.
        textViewDeviceName = hasViews.internalFindViewById(R.id.textViewDeviceName);
        textViewConnectionState = hasViews.internalFindViewById(R.id.textViewConnectionState);
        textViewBatteryLevel = hasViews.internalFindViewById(R.id.textViewBatteryLevel);
        textViewUnpair = hasViews.internalFindViewById(R.id.textViewUnpair);
        {
            View view = hasViews.internalFindViewById(R.id.buttonBack);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PanicButtonSettingsActivity_.this.onBack();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.constraintLayoutHowItWorks);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PanicButtonSettingsActivity_.this.onHowItWorks();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.textViewUnpair);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PanicButtonSettingsActivity_.this.onUnpair();
                    }
                });
            }
        }
        // Runs last so that every field it writes to is already set.
        showDevice();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private androidx.fragment.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, PanicButtonSettingsActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            // The fragment's activity serves as the context, and the fragment is kept so that a
            // result goes back to it.
            super(fragment.getActivity(), PanicButtonSettingsActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The fragment is tried first, then an activity context with the stored options;
            // otherwise a plain start is made, which delivers no result.
            if (fragmentSupport != null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
