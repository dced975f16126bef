/*
 * Subclass of Settings2Fragment that binds the settings screen's views and hooks their clicks and
 * switch toggles to the parent's handler methods. During onCreate it briefly installs its own
 * OnViewChangedNotifier, so init_ registers this fragment with that notifier. onCreateView keeps
 * the parent's view or inflates fragment_app_settings into contentView_, which
 * internalFindViewById then searches. Once the view is created, the notifier calls onViewChanged,
 * which fills the view fields, attaches listeners, and then calls hideUOM and initView.
 * onDestroyView clears contentView_ and every bound field, so no view references outlive the view.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.registrationv2.views.SegmentedView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Fragment that the builder creates, so the view binding and listener wiring below run for every
 * instance it produces.
 */
public final class Settings2Fragment_ extends Settings2Fragment implements HasViews, OnViewChangedListener {

    /**
     * Root view returned by onCreateView. It is null before the view exists and again after
     * onDestroyView, and then every lookup returns null.
     */
    private View contentView_;

    /**
     * Notifier owned by this instance. Listeners registered while it is the current static
     * notifier are called when notifyViewChanged runs on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current before. Swapping in this
        // instance's notifier first makes the registration in init_ land on it. Restoring the old
        // one afterwards leaves registrations made by other components unchanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches only this fragment's root view. With no view it returns null, and the null
        // checks in onViewChanged then skip binding listeners.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The parent may build the view itself; the layout is inflated only when it returns null.
        // attachToRoot is false because the fragment's container adds the returned view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_app_settings, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // After the parent's teardown, each field that onViewChanged filled is reset to null.
        // Lookups then return null until the next onCreateView.
        super.onDestroyView();
        contentView_ = null;
        uom_row = null;
        mandown_active_button = null;
        ghost_mode_enabled_on_login = null;
        customizeMandownView = null;
        chatSoundRoot = null;
        ghostModeRoot = null;
        chat_sound_active_button = null;
        mandown = null;
        uomControl = null;
        trackingLevelControl = null;
        trackingLevel = null;
        uomSettings = null;
    }

    /**
     * Only registers this fragment as a view-changed listener; the saved state is not read here.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onViewCreated. contentView_ is already set by then, so the
        // onViewChanged call this triggers can resolve every id.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry point for creating the fragment; arguments set on the builder reach the fragment
     * through build().
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null when the id is absent from the inflated layout. Later code
        // checks for null before attaching a listener, so a missing view is skipped and does not
        // throw.
        uom_row = (View) hasViews.internalFindViewById(R.id.uom_row);
        mandown_active_button = (Switch) hasViews.internalFindViewById(com.mm.hollieguard.R.id.mandown_active_button);
        ghost_mode_enabled_on_login = (Switch) hasViews.internalFindViewById(R.id.ghost_mode_default_button);
        customizeMandownView = hasViews.internalFindViewById(com.mm.hollieguard.R.id.customizeMandownTextView);
        chatSoundRoot = hasViews.internalFindViewById(com.mm.hollieguard.R.id.chatSoundRoot);
        ghostModeRoot = hasViews.internalFindViewById(com.mm.hollieguard.R.id.ghostModeRoot);
        chat_sound_active_button = (Switch) hasViews.internalFindViewById(com.mm.hollieguard.R.id.chat_sound_active_button);
        mandown = hasViews.internalFindViewById(R.id.mandown_profile_row);
        uomControl = (SegmentedView) hasViews.internalFindViewById(com.mm.hollieguard.R.id.uomControl);
        trackingLevelControl = (SegmentedView) hasViews.internalFindViewById(com.mm.hollieguard.R.id.trackingLevelControl);
        trackingLevel = (TextView) hasViews.internalFindViewById(R.id.tracking_level);
        uomSettings = (TextView) hasViews.internalFindViewById(R.id.uom_text_view);
        // These views are needed only to attach click handlers, so they stay local and are not
        // kept as fields.
        View view_back_text = hasViews.internalFindViewById(com.mm.hollieguard.R.id.buttonBack);
        View view_tracking_row = hasViews.internalFindViewById(R.id.tracking_row);
        View infoView = hasViews.internalFindViewById(R.id.info_alert_profile);
        View infoViewManDown = hasViews.internalFindViewById(R.id.info_man_down);
        View infoViewTrackingLevel = hasViews.internalFindViewById(R.id.info_tracking_level);
        View infoViewSoftAlerts = hasViews.internalFindViewById(R.id.info_soft_alert);
        View infoViewPanicButton = hasViews.internalFindViewById(R.id.info_panic_button);
        View infoViewDistanceUnits = hasViews.internalFindViewById(R.id.info_distance_units);
        View infoViewPhoneNumber = hasViews.internalFindViewById(R.id.info_phone_number);
        View infoViewResetTutorial = hasViews.internalFindViewById(R.id.info_reset_tutorial);
        // Tapping the customize text opens the man-down settings through the parent's goToMandown.
        if (customizeMandownView != null) {
            customizeMandownView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Settings2Fragment_.this.goToMandown();
                }
            });
        }
        {
            View view_back = view_back_text;
            if (view_back != null) {
                view_back.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Settings2Fragment_.this.onBack();
                    }
                });
            }
        }
        {
            View view_trackingRow = view_tracking_row;
            if (view_trackingRow != null) {
                view_trackingRow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Settings2Fragment_.this.showDialogTrackingLevel();
                    }
                });
            }
        }
        if (uomSettings != null) {
            uomSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Settings2Fragment_.this.showDialogUOM();
                }
            });
        }
        {
            // All eight info icons share onInfo and pass the tapped view, so the parent has to
            // tell them apart from that argument.
            View view_info = infoView;
            if (view_info != null) {
                view_info.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Settings2Fragment_.this.onInfo(view);
                    }
                });
            }
        }
        {
            View view_infoManDown = infoViewManDown;
            if (view_infoManDown != null) {
                view_infoManDown.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Settings2Fragment_.this.onInfo(view);
                    }
                });
            }
        }
        {
            View view_infoTrackingLevel = infoViewTrackingLevel;
            if (view_infoTrackingLevel != null) {
                view_infoTrackingLevel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Settings2Fragment_.this.onInfo(view);
                    }
                });
            }
        }
        {
            View view_infoSoftAlerts = infoViewSoftAlerts;
            if (view_infoSoftAlerts != null) {
                view_infoSoftAlerts.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Settings2Fragment_.this.onInfo(view);
                    }
                });
            }
        }
        {
            View view_infoPanicButton = infoViewPanicButton;
            if (view_infoPanicButton != null) {
                view_infoPanicButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Settings2Fragment_.this.onInfo(view);
                    }
                });
            }
        }
        {
            View view_infoDistanceUnits = infoViewDistanceUnits;
            if (view_infoDistanceUnits != null) {
                view_infoDistanceUnits.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Settings2Fragment_.this.onInfo(view);
                    }
                });
            }
        }
        {
            View view_infoPhoneNumber = infoViewPhoneNumber;
            if (view_infoPhoneNumber != null) {
                view_infoPhoneNumber.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Settings2Fragment_.this.onInfo(view);
                    }
                });
            }
        }
        {
            View view_infoResetTutorial = infoViewResetTutorial;
            if (view_infoResetTutorial != null) {
                view_infoResetTutorial.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Settings2Fragment_.this.onInfo(view);
                    }
                });
            }
        }
        {
            // Switch listeners pass the new checked state b and the switch itself to the parent.
            // They are attached before initView runs, so checked changes made from that point on
            // also reach these handlers.
            Switch view_mandownActiveButton = mandown_active_button;
            if (view_mandownActiveButton != null) {
                view_mandownActiveButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        Settings2Fragment_.this.onMandownActiveButton(b, compoundButton);
                    }
                });
            }
        }
        {
            Switch view_ghostModeEnabledOnLogin = ghost_mode_enabled_on_login;
            if (view_ghostModeEnabledOnLogin != null) {
                view_ghostModeEnabledOnLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        Settings2Fragment_.this.onGhostModeButton(b, compoundButton);
                    }
                });
            }
        }
        {
            Switch view_chatSoundActiveButton = chat_sound_active_button;
            if (view_chatSoundActiveButton != null) {
                view_chatSoundActiveButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        Settings2Fragment_.this.onChatSoundActiveButton(b, compoundButton);
                    }
                });
            }
        }
        // Runs last, once every field is bound and every listener is attached, so both methods can
        // rely on the views being ready.
        hideUOM();
        initView();
    }

    /**
     * Builder that gathers fragment arguments and produces this subclass, typed as
     * Settings2Fragment.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, Settings2Fragment> {

        @Override
        public Settings2Fragment build() {
            // Instantiates the subclass, not the parent, so the binding above applies. It then
            // attaches the args bundle that the builder has collected.
            Settings2Fragment_ fragment_ = new Settings2Fragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
