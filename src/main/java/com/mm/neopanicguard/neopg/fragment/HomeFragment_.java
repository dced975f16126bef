/*
 * Extends HomeFragment to bind its layout views, wire click and seek-bar listeners, and move
 * chosen parent methods onto the UI thread or a background executor. During onCreate a private
 * notifier is swapped in so that init_ registers this fragment on it. onCreateView keeps the root
 * view, and onViewCreated fires that notifier, which calls onViewChanged to look up each view
 * through internalFindViewById, attach listeners and run the parent's init methods. onDestroyView
 * clears the root and the bound view fields so they do not outlive the view, and FragmentBuilder_
 * creates instances with their arguments bundle.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.registrationv2.views.DropDownView;
import com.mm.neopanicguard.neopg.view.TouchAndHoldLayout;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HomeFragment_
  extends HomeFragment
  implements HasViews, OnViewChangedListener
{

  /**
   * Belongs to this instance; it receives the listener registered in init_ and is fired only from
   * onViewCreated.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Root view held from onCreateView until onDestroyView; internalFindViewById searches only
   * inside it.
   */
  private View contentView_;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping the static notifier makes registerOnViewChangedListener in init_ land on this
    // fragment's own notifier, and restoring the previous one afterwards leaves any outer
    // registration untouched. init_ runs before super.onCreate, so apiAction already exists when
    // the parent's onCreate runs.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Before onCreateView or after onDestroyView there is no root, so every lookup yields null and
    // the null checks in onViewChanged skip listener wiring.
    if (contentView_ == null) {
      return null;
    }
    // The cast to T is unchecked; a mismatch between the layout's view class and the caller's type
    // only fails at the caller's cast, as a ClassCastException.
    return ((T) contentView_.findViewById(id));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The parent may supply its own view; only when it returns null is fragment_home inflated,
    // with attachToRoot false because the fragment manager adds the view to the container itself.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_home, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    // Fields are cleared only after super.onDestroyView, so the parent can still use them during
    // its own teardown; after this, any access sees null until the next onViewChanged.
    super.onDestroyView();
    contentView_ = null;
    mTouchAndHoldLayout = null;
    startTextView = null;
    destinationTextView = null;
    startButton = null;
    startEditText = null;
    edJourneyContainer = null;
    slider = null;
    starSwitcher = null;
    commenceRoot = null;
    commenceTextView = null;
    slideToActivateBar = null;
    blank_map = null;
    connectionStateTxt = null;
    bluetoothSettingsImageBtn = null;
    buttonImageBtn = null;
    bluetoothBar = null;
    rlAlert = null;
    shakeToActivateTextView = null;
    activationImageView = null;
    ghostModeCenterView = null;
    ghostModeRoot = null;
    ghostModeOffRoot = null;
    ghostModeOffCircleView = null;
    shareLocationRow = null;
    tvShareText = null;
    shareAnchor = null;
    featuresDropDown = null;
    featuresButton = null;
    rlJourneyButton = null;
    rlMeetingButton = null;
    bg_bg = null;
  }

  private void init_(Bundle savedInstanceState) {
    // Registers with whichever notifier is current, which onCreate has just set to
    // onViewChangedNotifier_.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // A new ServerApiAction_ is made on every onCreate and bound to the activity returned at that
    // moment.
    apiAction = new ServerApiAction_(getActivity());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Because this comes after super.onViewCreated, the parent's code in that method runs before
    // any view field is bound by onViewChanged.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  /**
   * build() always returns this subclass, so the view binding and thread hand-offs apply to
   * fragments made this way.
   */
  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A lookup returns null when the layout lacks the id; fields are assigned regardless, and only
    // the listener wiring below checks for null.
    mTouchAndHoldLayout = ((TouchAndHoldLayout) hasViews.internalFindViewById(R.id.touchAndHoldView));
    startTextView = ((TextView) hasViews.internalFindViewById(R.id.start_text_view));
    destinationTextView = ((TextView) hasViews.internalFindViewById(R.id.destination_text_view));
    startButton = ((Button) hasViews.internalFindViewById(R.id.start_button));
    startEditText = ((EditText) hasViews.internalFindViewById(R.id.start_edit_text));
    edJourneyContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.journey_edittext_container));
    slider = ((View) hasViews.internalFindViewById(R.id.ll_slide_to_activate));
    starSwitcher = ((View) hasViews.internalFindViewById(R.id.iv_star));
    commenceRoot = ((View) hasViews.internalFindViewById(R.id.testAllertCommenceRoot));
    commenceTextView = ((TextView) hasViews.internalFindViewById(R.id.testAllertCommenceTextView));
    slideToActivateBar = ((SeekBar) hasViews.internalFindViewById(R.id.slide_to_activate_seekbar));
    blank_map = ((RelativeLayout) hasViews.internalFindViewById(R.id.blank_map));
    connectionStateTxt = ((TextView) hasViews.internalFindViewById(R.id.connection_state_txt));
    bluetoothSettingsImageBtn = ((ImageView) hasViews.internalFindViewById(R.id.fragment_home_panic_settings_btn));
    buttonImageBtn = ((ImageView) hasViews.internalFindViewById(R.id.fragment_home_bluetooth_icon));
    bluetoothBar = ((RelativeLayout) hasViews.internalFindViewById(R.id.home_bluetooth_bar));
    rlAlert = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_alert));
    shakeToActivateTextView = ((View) hasViews.internalFindViewById(R.id.shake_to_activate_textview));
    activationImageView = ((ImageView) hasViews.internalFindViewById(R.id.switchImageView));
    ghostModeCenterView = ((LinearLayout) hasViews.internalFindViewById(R.id.ghostModeCircleView));
    ghostModeRoot = ((View) hasViews.internalFindViewById(com.mm.hollieguard.R.id.ghostModeRoot));
    ghostModeOffRoot = ((View) hasViews.internalFindViewById(R.id.ghostModeOffRoot));
    ghostModeOffCircleView = ((View) hasViews.internalFindViewById(R.id.ghostModeOffCircleView));
    shareLocationRow = ((View) hasViews.internalFindViewById(R.id.shareLocationRow));
    tvShareText = ((TextView) hasViews.internalFindViewById(R.id.tvShareText));
    shareAnchor = ((View) hasViews.internalFindViewById(R.id.shareAnchor));
    featuresDropDown = ((DropDownView) hasViews.internalFindViewById(R.id.featuresDropDownView));
    featuresButton = ((ImageView) hasViews.internalFindViewById(R.id.featuresButton));
    rlJourneyButton = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_journey_button));
    rlMeetingButton = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_meeting_button));
    bg_bg = ((LinearLayout) hasViews.internalFindViewById(R.id.bg_bg));
    // These three views are needed only for click wiring, so they are kept as locals rather than
    // fields.
    View centerMapTextView = hasViews.internalFindViewById(R.id.centerMapRoot);
    View homescreenBackground = hasViews.internalFindViewById(R.id.homescreen_background);
    View chatsButton = hasViews.internalFindViewById(R.id.chatsButton);
    if (shareLocationRow != null) {
      shareLocationRow.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          HomeFragment_.this.onShareLocationClick();
        }
      });
    }
    if (centerMapTextView != null) {
      centerMapTextView.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          HomeFragment_.this.onCenterMap();
        }
      });
    }
    if (featuresButton != null) {
      featuresButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          HomeFragment_.this.onFeaturesClick();
        }
      });
    }
    if (homescreenBackground != null) {
      homescreenBackground.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          HomeFragment_.this.hideMainScreenBG();
        }
      });
    }
    if (buttonImageBtn != null) {
      buttonImageBtn.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          HomeFragment_.this.onBluetoothIcon();
        }
      });
    }
    if (chatsButton != null) {
      chatsButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          HomeFragment_.this.onOpenChat();
        }
      });
    }
    if (rlJourneyButton != null) {
      rlJourneyButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          HomeFragment_.this.gotoJourney();
        }
      });
    }
    if (rlMeetingButton != null) {
      rlMeetingButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          HomeFragment_.this.gotoMeeting();
        }
      });
    }
    if (activationImageView != null) {
      activationImageView.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          HomeFragment_.this.onSwitchActivationType();
        }
      });
    }
    if (slideToActivateBar != null) {
      slideToActivateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          HomeFragment_.this.onChangeTrackingTouch(seekBar);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // The release of the thumb is forwarded separately, with the bar at its final progress.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          HomeFragment_.this.onStopTrackingTouch(seekBar);
        }

      });
    }
    // Parent initialisation runs only after every field is bound and the listeners are set, so
    // these methods can use the views, in this fixed order.
    initMap();
    initLoginTextView();
    initConnectionState();
    initAnimation();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 1002 reaches cropResult, and the result code is passed on unchecked, so
    // cancelled results arrive there too; other codes stop at the parent.
    if (requestCode == 1002) {
      cropResult(resultCode, data);
    }
  }

  // Runs on the UI thread
  @Override
  void animateToPoints(ArrayList<LatLng> points, boolean drawPath) {
    // Hands the parent's call to the main thread with no delay; points is captured by reference,
    // so changes made to that list before the task runs are seen by it.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        HomeFragment_.super.animateToPoints(points, drawPath);
      }
    }, 0L);
  }

  // Runs on the UI thread
  @Override
  public void updAvatar(String path) {
    // Same hand-off as animateToPoints; callers on any thread may pass the path, and the avatar
    // update may happen after this method has returned.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        HomeFragment_.super.updAvatar(path);
      }
    }, 0L);
  }

  // Runs on a background thread
  @Override
  protected void sendDangerZoneRequest() {
    // The parent's request runs on the background executor with empty id and serial and no delay;
    // the caller does not wait for it or get a result.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          HomeFragment_.super.sendDangerZoneRequest();
        } catch (Throwable e) {
          // A Throwable from the request is passed to the default uncaught-exception handler,
          // which on Android normally ends the process, instead of being lost on the executor
          // thread.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  public static class FragmentBuilder_
    extends FragmentBuilder<FragmentBuilder_, HomeFragment>
  {


    @Override
    public HomeFragment build() {
      // Always creates HomeFragment_, never the bare parent, and attaches the arguments bundle
      // collected by the builder's setters.
      HomeFragment_ fragment_ = new HomeFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }
  }
}
