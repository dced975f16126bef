/*
 * Settings screen that reads and writes preferences in Storage: tracking level, distance units,
 * chat sound, ghost mode on login and man-down. initView wires two SegmentedView controls whose
 * selection stores the value, reports it to analytics through SA and reloads; onResume calls
 * loadSettings, which pushes stored values into the controls and calls loadMandownState to set
 * switch rows and start or stop the man-down service. The view fields are not assigned in this
 * class, so they must be bound before initView or loadSettings runs. The dialog methods offer list
 * choices for tracking level and units that write the same Storage keys.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.BaseActivity;
import com.mm.neopanicguard.neopg.activity.MandownSettingsActivity_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.Mandown;
import com.mm.neopanicguard.neopg.registrationv2.views.SegmentedView;
import com.mm.neopanicguard.neopg.service.LocationService;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.neopg.util.SA;
import com.segment.analytics.Traits;

public class Settings2Fragment extends Fragment {

  SegmentedView trackingLevelControl;
  /**
   * Stored tracking level, also used as the preselected row in showDialogTrackingLevel.
   */
  int trakingLevelId;
  SegmentedView uomControl;
  /**
   * 0 means metric (km) and 1 means miles, matching the button order of uomControl.
   */
  int uomIsMetrix;
  TextView uomSettings;
  TextView trackingLevel;
  View uom_row;
  View customizeMandownView;
  View chatSoundRoot;
  Switch chat_sound_active_button;
  Switch ghost_mode_enabled_on_login;

  View ghostModeRoot;

  Switch mandown_active_button;
  View mandown;

  void goToMandown() {
    Intent intent = new Intent();
    intent.setClass(getActivity().getApplicationContext(), MandownSettingsActivity_.class);
    startActivity(intent);
  }

  void onBack() { requireActivity().finish(); }

  void loadMandownState() {
    boolean hasMandownInSettings = Mandown.hasMandownInSettings();
    // The man-down switch is hidden when the settings do not include man-down.
    mandown_active_button.setVisibility(hasMandownInSettings ? View.VISIBLE : View.GONE);

    // Needs Session to already hold a settings response with data.
    boolean hasChat = Session.getInstance().getSettingsResponse().getData().chatEnabled;
    chatSoundRoot.setVisibility(hasChat ? View.VISIBLE : View.GONE);

    boolean isChatSoundEnabled = Storage.getInstance(requireContext()).getChatSoundEnabled();
    chat_sound_active_button.setChecked(isChatSoundEnabled);

    boolean isGhostModeEnabledonLogin = Storage.getInstance(getActivity()).getGhostModeEnabledOnLogin();
    ghost_mode_enabled_on_login.setChecked(isGhostModeEnabledonLogin);

    boolean active = Storage.getInstance(getActivity()).getMandownEnabled();
    mandown_active_button.setChecked(active);

    // The host activity must be a BaseActivity for the service calls below.
    BaseActivity activity = (BaseActivity) getActivity();
    boolean isMeetingRunningWithMandown =  Session.isMeetingRunning && Session.isMeetingWithMandown;
    // During a meeting that uses man-down the service is left as it is; otherwise, when settings
    // include man-down, the stored flag decides start or stop.
    if (!isMeetingRunningWithMandown && hasMandownInSettings) {
      if (active) activity.startMandownService();
      else activity.stopMandownService();
    }

    // The ghost mode row is hidden whatever state its switch was given above.
    ghostModeRoot.setVisibility(View.GONE);
  }

  void onMandownActiveButton(boolean isChecked, CompoundButton compoundButton) {
    Storage.getInstance(getActivity().getApplicationContext()).setMandownEnabled(isChecked);
    // Reloading applies the new flag, starting or stopping the man-down service.
    loadMandownState();
  }

  void onGhostModeButton(boolean isChecked, CompoundButton compoundButton) {
    Storage.getInstance(getActivity().getApplicationContext()).setGhostModeEnabledOnLogin(isChecked);
    loadMandownState();
  }

  void onChatSoundActiveButton(boolean isChecked, CompoundButton compoundButton) {
    // Only stores the flag; nothing else on screen depends on it.
    Storage.getInstance(getActivity().getApplicationContext()).setChatSoundEnabled(isChecked);
  }

  void initView() {
    SA.INSTANCE.screen(SA.Screen.appSettings);
    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

    uomControl.setButtons(new String[] { getString(R.string.reg_km), getString(R.string.reg_miles) });
    uomControl.setSelectionChangeListener(i -> {
      // Index 0 stores metric and 1 stores miles; loadSettings then selects the control again from
      // Storage.
      Storage.getInstance(getActivity()).setUOMIsMetric(i == 0 ? true : false);
      Traits traits = new Traits();
      traits.putValue(SA.IdentifyField.distance_units.getValue(), i == 0 ? "km" : "Miles");
      SA.INSTANCE.identify(traits);
      loadSettings();
    });
    // Labels are kept so the listener can report the chosen text by index, e.g. i=2 reports the
    // third label.
    String[] ss = new String[] {
        getString(R.string.tracking_level_low), getString(R.string.tracking_level_normal), getString(R.string.tracking_level_hight)
    };
    trackingLevelControl.setButtons(ss);
    trackingLevelControl.setNumberOfButtons(3);
    trackingLevelControl.setSelectionChangeListener(i -> {
      // The index is stored as the level, then LocationService_ is started with
      // UPDATE_LOCATION_REQUEST set to true.
      Storage.getInstance(getActivity()).setTrakingLevel(i);
      Traits traits = new Traits();
      traits.putValue(SA.IdentifyField.tracking_level.getValue(), ss[i]);
      SA.INSTANCE.identify(traits);
      Intent intent = new Intent(getActivity(), LocationService_.class);
      intent.putExtra("UPDATE_LOCATION_REQUEST", true);
      getActivity().startService(intent);
      loadSettings();
    });
  }

  void loadSettings() {
      trakingLevelId = Storage.getInstance(getActivity()).getTrakingLevel();
      trackingLevelControl.setSelectedIndex(trakingLevelId);

      // Maps true to 0 and false to 1, the index of the matching uomControl button.
      uomIsMetrix = Storage.getInstance(getActivity()).getUOMIsMetric() ? 0 : 1;
      uomControl.setSelectedIndex(uomIsMetrix);


      loadMandownState();
  }

  void hideUOM() {
  }

  public static Settings2Fragment newInstance() {
    // Built through Settings2Fragment_'s builder rather than this class's constructor.
    Settings2Fragment fragment = Settings2Fragment_.builder().build();
    return fragment;
  }

  /* lifecycle ================================================ */

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

  @Override
  public void onResume() {
    super.onResume();

    // Reloading on every resume shows values changed while the screen was away.
    loadSettings();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  /* dialogs ================================================ */

  protected void showDialogTrackingLevel() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.tracking_level_select);
    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);
    arrayAdapter.add(getString(LocationService.TrackingLevel.LOW.getStringResourse()));
    arrayAdapter.add(getString(LocationService.TrackingLevel.NORMAL.getStringResourse()));
    arrayAdapter.add(getString(LocationService.TrackingLevel.HIGH.getStringResourse()));

    builder.setNegativeButton(R.string.cancel, (di, i) -> di.dismiss());

    // The row label is turned back into a level with getIdFromString, so the stored level comes
    // from the label, not from the row index.
    builder.setSingleChoiceItems(arrayAdapter, trakingLevelId, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface di, int i) {
        String strName = arrayAdapter.getItem(i);
        int lvl = LocationService.TrackingLevel.getIdFromString(getActivity(), strName);
        Storage.getInstance(getActivity()).setTrakingLevel(lvl);
        Intent intent = new Intent(getActivity(), LocationService_.class);
        intent.putExtra("UPDATE_LOCATION_REQUEST", true);
        getActivity().startService(intent);
        loadSettings();
        di.dismiss();
      }
    });
    builder.show();
  }

  protected void showDialogUOM() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setIcon(R.drawable.ic_launcher);
    builder.setTitle(R.string.uom_select);
    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);
    arrayAdapter.add(getString(R.string.uom_imperial));
    arrayAdapter.add(getString(R.string.uom_metric));

    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    // Rows are imperial then metric, the reverse of uomIsMetrix: metric (0) preselects row 1 and
    // miles (1) row 0; choosing row 1 stores metric.
    builder.setSingleChoiceItems(arrayAdapter, 1 - uomIsMetrix, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Storage.getInstance(getActivity()).setUOMIsMetric(which == 1);
        loadSettings();
        dialog.dismiss();
      }
    });
    builder.show();
  }

  void onInfo(View view) {
    // Stays 0 when the view id matches none of the info ids below.
    int message = 0;
    int id = view.getId();
    if (id == R.id.info_reset_tutorial) message = R.string.tutorial_info;
    else if (id == R.id.info_soft_alert) message = R.string.soft_alert_string;
    else if (id == R.id.info_panic_button) message = R.string.panic_button_info;
    else if (id == R.id.info_phone_number) message = R.string.phone_number;
    else if (id == R.id.info_tracking_level) message = R.string.tracking_level_info;
    else if (id == R.id.info_distance_units) message = R.string.distance_units_info;
    else if (id == R.id.info_alert_profile) message = R.string.alert_profile_info;
    else if (id == R.id.info_man_down) message = R.string.mand_down_info;

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(message);
    // The listener does nothing; pressing OK just closes the dialog.
    builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { } });
    builder.show();
  }
}
