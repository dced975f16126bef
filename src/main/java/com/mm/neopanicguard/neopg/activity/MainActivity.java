/*
 * Runs the app's main screen: fragments shown in a content frame, a bottom button bar, and a
 * right-side drawer list whose rows come from SlideMenuAdapter. Clicks on drawer rows, bottom
 * buttons and callbacks from hosted fragments all go to selectItem or tabSelected. selectItem asks
 * the adapter what kind of row a position is, then either swaps a fragment into R.id.content_frame
 * or starts another activity. State shared across these paths lives in mLastFragment,
 * activeFragmentId, previousPosition and fragmentMeetingTimer. Meeting durations are written to
 * SharedPreferences so the timer screen can be rebuilt later, and onCreate must build the adapter
 * before any selection can run.
 */
package com.mm.neopanicguard.neopg.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.lokalise.sdk.LokaliseContextWrapper;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.RemoteConfig_;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.adapter.SlideMenuAdapter;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.HomeFragment;
import com.mm.neopanicguard.neopg.fragment.HomeFragment_;
import com.mm.neopanicguard.neopg.fragment.JourneyFragment;
import com.mm.neopanicguard.neopg.fragment.JourneyFragment_;
import com.mm.neopanicguard.neopg.fragment.MeetingFragment;
import com.mm.neopanicguard.neopg.fragment.MeetingNoteFragment;
import com.mm.neopanicguard.neopg.fragment.MeetingTimerFragment;
import com.mm.neopanicguard.neopg.fragment.ReportsFragment_;
import com.mm.neopanicguard.neopg.fragment.WebPageFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewAreYouSafeNowDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewPinCodeFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.StartAlertFragment;
import com.mm.neopanicguard.neopg.inviteusers.InviteUsersActivity;
import com.mm.neopanicguard.neopg.mask.AppAppearanceManager;
import com.mm.neopanicguard.neopg.mask.AppAppearanceSetupActivity;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.newregistration.freemium.ManageSubscriptionActivity;
import com.mm.neopanicguard.neopg.registrationv2.checkin.CheckinActivity;
import com.mm.neopanicguard.neopg.registrationv2.ghostmode.GhostModePresenter;
import com.mm.neopanicguard.neopg.registrationv2.journey.JourneyStartFragment;
import com.mm.neopanicguard.neopg.registrationv2.journey.WebViewActivity;
import com.mm.neopanicguard.neopg.registrationv2.journeybt.Journey3Activity_;
import com.mm.neopanicguard.neopg.registrationv2.journeybt.JourneyFirstFragment;
import com.mm.neopanicguard.neopg.registrationv2.journeybt.Reloadable;
import com.mm.neopanicguard.neopg.registrationv2.safeplaces.SafePlaceViewModel;
import com.mm.neopanicguard.neopg.registrationv2.safeplaces.network.SafePlaceModel;
import com.mm.neopanicguard.neopg.registrationv2.safeplaces.views.SafePlaceDetailsView;
import com.mm.neopanicguard.neopg.registrationv2.settings.BluetoothHelper;
import com.mm.neopanicguard.neopg.registrationv2.settings.contacts.Contacts2Activity;
import com.mm.neopanicguard.neopg.registrationv2.settings.profile.Profile2Activity;
import com.mm.neopanicguard.neopg.registrationv2.share_location.ShareLocationActivity;
import com.mm.neopanicguard.neopg.registrationv2.share_location.ShareLocationDialogFragment;
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.ContactsWrapper;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.DrawerAppScreen;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.ResetTutorialActivity;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialAppScreen;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialManager;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialPresenter;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialView;
import com.mm.neopanicguard.neopg.registrationv2.ui.RoundedCornersOutlineProvider;
import com.mm.neopanicguard.neopg.registrationv2.updatelogindetails.UpdateLoginDetailsActivity;
import com.mm.neopanicguard.neopg.sensormanagment.FallingSensorManager;
import com.mm.neopanicguard.neopg.util.BottomBarStateListener;
import com.mm.neopanicguard.neopg.util.PermissionUtils;
import com.mm.neopanicguard.neopg.util.SA;
import com.mm.neopanicguard.neopg.util.TestAlertCommence;
import com.mm.neopanicguard.neopg.util.Utils;
import com.dalbedor.reportingtool.fragments.ReportPromptFragment;
import com.dalbedor.reportingtool.fragments.Router;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;

/**
 * Implements the listener interfaces of its hosted fragments and dialogs, so those fragments call
 * back into this activity; several of these callbacks have empty bodies. The annotation processor
 * generates a subclass that does the view binding, click binding and background dispatch used by
 * the annotated members below.
 */
@EActivity
public class MainActivity extends BaseActivity implements
        MeetingNoteFragment.OnMeetingStart,
        MeetingTimerFragment.OnMeetingTimerInteractionListener,
        HomeFragment.HomeFragmentInterface,
        JourneyFragment.JourneyCancel,
        MeetingFragment.TimerSetListener,
        StartAlertFragment.OnUserAnswer,
        WebPageFragment.OnErrorListener,
        NewAreYouSafeNowDialog.OnUserAnswerListener,
        NewPinCodeFragment.OnPinEnterListener,
        TutorialAppScreen {

	private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Intent extra key sent to Profile2Activity, carrying whether the tutorial presenter is in its
     * profile flow.
     */
    public static String OPEN_TUTORIAL = "open.tutorial";

    /**
     * Bound by the annotation processor once the content view is set; these view fields are null
     * before then, so onCreate reads them only after setContentView.
     */
    @ViewById(R.id.btn_home)
    public ImageButton btnHome;

    @ViewById(R.id.btn_journey)
    ImageButton btnJourney;

    @ViewById(R.id.btn_meeting)
    ImageButton btnMeeting;

    @ViewById(R.id.btn_menu)
    ImageButton btnMenu;

    @ViewById(R.id.btn_exit)
    ImageButton btnExit;

    @ViewById(R.id.main_content)
    ConstraintLayout rlContainer;

    @ViewById(R.id.content_frame)
    FrameLayout contentFrame;

    /**
     * Stays true until hidePanel first runs. The tab handlers cancel any queued hide task and call
     * hidePanel only while it is true, so the check-phone panel is hidden by at most one tab
     * click.
     */
    boolean interruptHidePhoneIfRunning = true;

    /**
     * Panel that hidePanel slides away; animationListener sets it to GONE when the animation ends.
     */
    @ViewById(R.id.rl_check_phone)
    LinearLayout checkPhone;

    @ViewById(R.id.drawer_layout)
    public DrawerLayout drawerLayout;

    @ViewById(R.id.right_drawer)
    ConstraintLayout drawerListLayout;

    @ViewById(R.id.menu_listview)
    ListView drawerListView;
    @ViewById(R.id.bottom_bar)
    LinearLayout bottomBar;
    /**
     * No id is given, so the annotation processor looks up the view by the field name,
     * bottomLayout.
     */
    @ViewById
    public View bottomLayout;

    /**
     * Singleton fetched in initFallTraking during onCreate and kept for the activity's lifetime.
     */
    FallingSensorManager fallingSensorManager;

    /**
     * Created in onCreate and attached to drawerLayout; onConfigurationChanged passes
     * configuration changes on to it.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Both titles are set to the activity title in onCreate; the drawer toggle shows mDrawerTitle
     * when the drawer opens and mTitle when it closes.
     */
    private CharSequence mDrawerTitle;

    private CharSequence mTitle;

    /**
     * Supplies every index and row-type test that selectItem, scrollSideDrawer and the tutorial
     * rectangle getters rely on.
     */
    public SlideMenuAdapter sideMenuAdapter;

    String message = null;

    private boolean isBottomBarHiden = true;

    private BottomBarStateListener bottomBarStateListener;

    /**
     * Registered while the field is initialised, because the Activity Result API needs
     * registration before the activity is started. onShareLocation launches it. The callback acts
     * only on RESULT_OK and, if the extras are present, shows the share-location dialog fragment.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // There are no request codes
                if (result.getResultCode() == RESULT_OK) {
                    // A result with no data Intent or no extras is ignored, and no dialog is
                    // shown.
                    Intent data = result.getData();

                    if (data == null) {
                        return;
                    }

                    Bundle bundle = data.getExtras();

                    if (bundle == null) {
                        return;
                    }

                    // Reads the contact selection that ShareLocationActivity returns under the
                    // "CONTACTS" key.
                    ContactsWrapper contacts = (ContactsWrapper) bundle.getSerializable("CONTACTS");

                    ShareLocationDialogFragment fragment = ShareLocationDialogFragment.newInstance(contacts);
                    // The listener's type requires a return value, so the lambda returns null
                    // after its work.
                    fragment.setListener(() -> {
                        // mLastFragment is read when the dialog fires the listener, not when the
                        // result arrived, so only a HomeFragment shown at that moment refreshes
                        // its share-location data.
                        if (this.mLastFragment != null && this.mLastFragment instanceof HomeFragment) {
                            ((HomeFragment) this.mLastFragment).checkShareLocationData();
                        }
                        return null;
                    });

                    // Put into R.id.main rather than content_frame, so the dialog sits over the
                    // current screen and the back stack can dismiss it.
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.main, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            });

    /**
     * selectItem sets this to the selected position for non-evidence rows, then sets it back to -1
     * for rows that start another activity or only trigger an action.
     */
    public int activeFragmentId = -1;

    /**
     * Fragment most recently chosen by selectItem or by the exit tab. When selectItem finds the
     * screen already showing, it stores null here, so the next selection of that item builds a new
     * fragment.
     */
    public Fragment mLastFragment = null;

    public Fragment getLastFragment() {
        return mLastFragment;
    };

    /**
     * Selects the row three above the target so the target shows lower in the list. The target is
     * the contacts row when feature "ec" is on, otherwise the profile row; for example, contacts
     * index 10 gives selection 7.
     */
    public void scrollSideDrawer() {
        if (RemoteConfig_.getInstance_(Session.context).hasFeature("ec")) {
            drawerListView.setSelection(sideMenuAdapter.getContactsIndex() - 3);
        } else {
            drawerListView.setSelection(sideMenuAdapter.getProfileIndex() - 3);
        }
    }

    /**
     * Single callback slot filled by setChangePhoneFromDrawerListener and cleared in onDestroy so
     * the activity drops the reference.
     */
    interface OnMenuChangePhoto {
        void onClick();
    }

    OnMenuChangePhoto onMenuChangePhoto;


    public void setChangePhoneFromDrawerListener(OnMenuChangePhoto onMenuChangePhoto) {
        this.onMenuChangePhoto = onMenuChangePhoto;
    }

    public void setBottomBarStateListener(BottomBarStateListener listener) {
        this.bottomBarStateListener = listener;
    }

    /**
     * Toggles the drawer: it closes the drawer if it is open and opens it otherwise.
     */
    void onRightPanelBack() {
        drawerSwitcher();
    }

    /**
     * Runs on a background thread. Its call to hidePanel goes through the generated subclass, so
     * hidePanel is queued under the task id the tab handlers cancel.
     */
    @Background
    void delayToHide() {
        hidePanel();
    }

    /**
     * Each time the screen becomes visible, this refreshes global-settings state, handles a
     * pending drawer close, and restarts shake tracking if that setting is on. It then updates
     * HomeFragment and re-attaches the tutorial overlay when every permission is granted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onStart sets this flag to false and onResume sets it to true, so it ends up true on
        // every return to the foreground.
        setShouldUpdateGlobalSettings(true);
        // One-shot flag from Session: it is cleared before the drawer is closed without animation,
        // so the drawer closes only once per request.
        if (Session.getInstance().shouldCloseDrawer) {
            Session.getInstance().shouldCloseDrawer = false;
            drawerLayout.closeDrawer(GravityCompat.END, false);
        }

        // Accelerometer tracking for shake-to-activate restarts on every resume while the profile
        // setting is on.
        if (Session.PROFILE_SHAKE_TO_ACTIVATE) {
            startAccelerometerTracking(false);
        }

        if (mLastFragment instanceof HomeFragment) {
            ((HomeFragment) mLastFragment).updateActivationType();
        }

        // Tutorial wiring happens only with every permission granted. If the drawer is open, the
        // drawer tutorial view is bound; otherwise, during the journey flow, the main tutorial
        // view is bound with this activity as the screen.
        if (PermissionUtils.isAllPermissionGranted(this)) {
            if (isDrawerOpened()) {
                // Runs 200 ms later, after this resume pass has returned, with the tutorial view
                // looked up at that time.
                new Handler().postDelayed(() -> {
                    TutorialPresenter.getInstance().setTutorialView(findViewById(R.id.drawerTutorialView), new DrawerAppScreen());
                    TutorialPresenter.getInstance().setAppScreen(new DrawerAppScreen());
                }, 200);
            } else if (TutorialPresenter.getInstance().getCurrentFlow().getFlowType() == TutorialPresenter.FlowType.journey) {
                new Handler().postDelayed(() -> {
                    TutorialPresenter.getInstance().setTutorialView(findViewById(R.id.mainTutorialView), this);
                    TutorialPresenter.getInstance().setAppScreen(this);
                }, 200);
            }
            // Runs at once rather than in the delayed block, so the journey point comes from the
            // button's current window position.
            setTutorialPositions();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setShouldUpdateGlobalSettings(false);
    }

    /**
     * Queued on a background thread under the id that tabSelected cancels. It clears the interrupt
     * flag first so later tab clicks don't hide the panel again.
     */
    @Background(id = "cancellable_task_hide")
    void hidePanel() {
        // Cleared before the animation starts, so a tab click that comes while the animation is
        // running doesn't queue another hide.
        interruptHidePhoneIfRunning = false;
        Animation animationHidePhone = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_check_phone);
        animationHidePhone.setAnimationListener(animationListener);
        // This runs on a background thread; views animate on the UI thread only.
        runOnUiThread(() -> checkPhone.startAnimation(animationHidePhone));
    }

    /**
     * A view animation alone doesn't change visibility, so onAnimationEnd sets the panel to GONE;
     * otherwise it would reappear once the animation finished.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            checkPhone.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

        /**
         * Makes the drawer panel as wide as the screen in pixels, for example 1080 on a
         * 1080-pixel-wide display. It then offers the app-appearance prompt, but only after the
         * tutorial is complete.
         */
        void tune() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) this.drawerListLayout.getLayoutParams();
        params.width = width;
        this.drawerListLayout.setLayoutParams(params);
        if (TutorialManager.INSTANCE.getTutorialCompleted()) {
            tryToShowAppAppearancePrompt();
        }
    }

    public void tryToShowAppAppearancePrompt() {
        // On the first run, this adds the mask overlay and shows the prompt, whose action opens
        // the app-appearance drawer row. After the prompt has been shown, the mask is shown again
        // whenever it is enabled.
        if (!AppAppearanceManager.INSTANCE.getAppAppearanceShown()) {
            AppAppearanceManager.INSTANCE.addMaskToActivity(this, null);
            AppAppearanceManager.INSTANCE.showAppAppearancePrompt(
                    findViewById(R.id.maskView),
                    () -> {
                        selectItem(sideMenuAdapter.getAppAppearanceIndex());
                    });
        } else if (AppAppearanceManager.INSTANCE.isMaskEnabled()) {
            AppAppearanceManager.INSTANCE.showMask(this);
        }
    }

    /**
     * Builds the drawer icon list handed to SlideMenuAdapter. The eight leading icons are always
     * added. The later ones use the same tests as setDrawerBottomMenuStrings, and the adapter
     * relies on that order. Double-brace initialisation makes an anonymous ArrayList subclass that
     * holds a reference to this activity.
     */
    private List<Integer> setDrawerBottomMenuIcons() {
        return new ArrayList<Integer>() {{
            add(R.drawable.ic_meetin_bottom_bar);
            add(R.drawable.ic_journey_bottom_bar);
            add(R.drawable.ic_report_bottom_bar);
            add(R.drawable.ic_share_location);
            add(R.drawable.ic_check_in_button);
            add(R.drawable.ic_gost_mode_icon);
            add(R.drawable.ic_chat_icon_black);
            add(R.drawable.ic_menu_alert_profile_icon);
            // The integrations icon appears when any one of the four button integrations is
            // enabled in Session.
            if (Session.getInstance().getButtonEnabled() || Session.getInstance().getInReachEnabled()
                    || Session.getInstance().getFlicEnabled() || Session.getInstance().getFlic2Enabled()) {
                add(R.drawable.ic_bluetooth_icon);
            }
            if (AppAppearanceManager.INSTANCE.getAppAppearanceEnabled()) {
                add(R.drawable.ic_app_appearance_menu_icon);
            }
            // The subscription entry needs all three: payment not skipped, at least one payment
            // plan, and user payments enabled in settings. A null login or settings object throws
            // here, and onCreate catches that around the adapter's construction.
            if (Session.getInstance().getLoginResponse().getLoginData().skipPayment == 0
                    && RegistrationManager_.getInstance_(MainActivity.this).getPaymentPlans().size() >  0
                    && RegistrationManager_.getInstance_(MainActivity.this).getSettingsData().getData().enable_user_payments) {
                add(R.drawable.ic_menu_manage_subscription);
            }
            // Support is listed only for a non-null, non-empty support URL.
            if (Session.getInstance().getSettingsData().supportUrl != null && Session.getInstance().getSettingsData().supportUrl.length() > 0) {
                add(R.drawable.ic_menu_support);
            }
            if (!Session.getInstance().getSettingsData().disable_app_tutorial) {
                add(R.drawable.ic_menu_tutorial);
            }
            add(R.drawable.ic_menu_start_test_alarm);

            // The wallet entry depends only on the "file_wallet" key having a non-null value in
            // the remote features map.
            if (mRemoteConfig.getFeatures() != null && mRemoteConfig.getFeatures().get("file_wallet") != null) {
                add(R.drawable.ic_wallet_menu);
            }

            // This final icon is added whenever payment is not skipped, and only this icon list
            // has this test.
            if (Session.getInstance().getLoginResponse().getLoginData().skipPayment == 0) {
                add(R.drawable.ic_menu_settings);
            }
        }};
    }

    /**
     * Called only from onCreate, so settings that change later leave the drawer rows as they were
     * until the activity is created again.
     */
    private List<Integer> setDrawerBottomMenuStrings() {
        // This list is passed to the adapter beside the icon list, which follows its order and
        // conditions. Its order is the display order of the text entries.
        return new ArrayList<Integer>() {{
            add(R.string.app_and_alert_settings);
            if (Session.getInstance().getButtonEnabled() || Session.getInstance().getInReachEnabled()
                    || Session.getInstance().getFlicEnabled() || Session.getInstance().getFlic2Enabled()) {
                add(R.string.integrations);
            }
            if (AppAppearanceManager.INSTANCE.getAppAppearanceEnabled()) {
                add(R.string.app_appearance);
            }
            if (Session.getInstance().getLoginResponse().getLoginData().skipPayment == 0
                    && RegistrationManager_.getInstance_(MainActivity.this).getPaymentPlans().size() >  0
                    && RegistrationManager_.getInstance_(MainActivity.this).getSettingsData().getData().enable_user_payments) {
                add(R.string.menu_array_manage_subscription);
            }
            if (Session.getInstance().getSettingsData().supportUrl != null && Session.getInstance().getSettingsData().supportUrl.length() > 0) {
                add(R.string.menu_array_support);
            }
            if (!Session.getInstance().getSettingsData().disable_app_tutorial) {
                add(R.string.restart_tutorial);
            }
            add(R.string.start_test_alarm);
            if (mRemoteConfig.getFeatures() != null && mRemoteConfig.getFeatures().get("file_wallet") != null) {
                add(R.string.menu_array_wallet_capital);
            }
        }};
    }

    /**
     * Checks the END-side drawer, the same drawer that onResume and selectItem close.
     */
    public boolean isDrawerOpened() {
        return drawerLayout.isDrawerOpen(GravityCompat.END);
    }

    public TutorialView getTutorialScreen() {
        return findViewById(R.id.drawerTutorialView);
    }

    /**
     * Returns the row view for a list position. A visible row is the live child at position minus
     * the first visible position. For example, with the first visible row at 4 and six children,
     * rows 4 to 9 are live and row 7 is child 3. Any other position gets a new view from the
     * adapter, which has not been laid out.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Rectangle of the contacts row in window coordinates: left and top come from
     * getLocationInWindow, right and bottom add the width and height. For example, a row at (0,
     * 540) that is 1080 by 150 gives (0, 540, 1080, 690).
     */
    public RectF getEmergencyContactsMenuRect() {
        int[] locationOnScreen = new int[2];
        View contactsMenuItemView = getViewByPosition(sideMenuAdapter.getContactsIndex(), drawerListView);
        contactsMenuItemView.getLocationInWindow(locationOnScreen);
        return new RectF(locationOnScreen[0], locationOnScreen[1], locationOnScreen[0] + contactsMenuItemView.getWidth(), locationOnScreen[1] + contactsMenuItemView.getHeight());
    }

    /**
     * Same calculation as the contacts rectangle, using the profile row index.
     */
    public RectF getProfileMenuRect() {
        int[] locationOnScreen = new int[2];
        View contactsMenuItemView = getViewByPosition(sideMenuAdapter.getProfileIndex(), drawerListView);
        contactsMenuItemView.getLocationInWindow(locationOnScreen);
        return new RectF(locationOnScreen[0], locationOnScreen[1], locationOnScreen[0] + contactsMenuItemView.getWidth(), locationOnScreen[1] + contactsMenuItemView.getHeight());
    }


    /**
     * Only when the "journey" feature is on, this records the journey button's top-centre point.
     * For example, a button at x 300 with width 120 and top 1800 gives the point (360, 1800).
     */
    public void setTutorialPositions() {
        if (mRemoteConfig.hasFeature("journey")) {
            int[] locationOnScreen = new int[2];
            btnJourney.getLocationInWindow(locationOnScreen);
            TutorialPresenter.getInstance().setJourneyPosition(new Point(locationOnScreen[0] + btnJourney.getWidth()/2, locationOnScreen[1]));
        }
    }

    /**
     * Inflates the drawer footer, wires its logout text to the are-you-safe dialog in mode 3, and
     * shows the logged-in email with the version. The footer is then added under the menu rows.
     */
    private void setupVersionLabel() {
        try {
            ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(this).inflate(R.layout.side_menu_footer, drawerListView, false);
            // Throws NameNotFoundException if the package lookup fails; the catch below then skips
            // the rest, so no footer is added.
            getPackageManager().getPackageInfo(getPackageName(), 0);
            View textViewLogout = layout.findViewById(R.id.textViewLogout);
            TextView versionTv = (TextView)layout.findViewById(R.id.textViewVersion);
            textViewLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNewAreYouSafeDialog(3);
                }
            });
            String version = "4.1.11";
            versionTv.setText(getString(R.string.logged_in_as) + " " + Session.getInstance().getLoginResponse().getLoginData().getEmail() + "\n" + getString(R.string.version_prefix) + version);
            // addFooterView must run after the list's adapter is set; onCreate calls this method
            // after setAdapter.
            drawerListView.addFooterView(layout);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Fetches the fall-sensor singleton with this activity as context; onCreate calls it once.
     */
    private void initFallTraking() {
        fallingSensorManager = FallingSensorManager.getInstance(this);
    }

    /**
     * Converts the chosen time to total minutes and rejects zero. For example, 0 h 0 min shows the
     * set-time error, while 1 h 30 min (90) opens the note step.
     */
    @Override	// MeetingFragment timer callback
    public void onTimerSet(int hours, int minutes, boolean isManDown, String message) {
        if (hours * 60 + minutes == 0) {
            showErrorDialog(getString(R.string.set_time));
            return;
        }
        // show note dialog
        Fragment frag = MeetingNoteFragment.newInstance(hours, minutes, isManDown);
        // Added on top of the current content rather than replacing it, and pushed under the
        // fragment's class name so back returns to the timer picker.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, frag)
                .addToBackStack(frag.getClass().getSimpleName())
                .commit();
    }

    @Override // MeetingNoteFragment timer callback
    public void onMeetingStartEvent(int hours, int minutes, boolean isManDown, String message) {
    }

    /**
     * Chooses the dialog mode: 6 when isJourneyMeetingRunning reports true, otherwise 1.
     */
    @Override // MeetingTimerFragment  callback
    public void onMeetingCancelEvent() {
        if(Session.isJourneyMeetingRunning()) {
            showNewAreYouSafeDialog(6);
        }else {
            showNewAreYouSafeDialog(1);
        }
    }

    @Override //MeetingTimerFragment  callback
    public void onMeetingGoToHome() {
        selectItem(sideMenuAdapter.getHomeIndex()); // to have some trigger done (not only home)
    }

    /**
     * Passes the lost flag on to the inherited stateChanged with the Meeting trigger type.
     */
    @Override // meeting timer fragment
    public void onMeetingTimeOver(final Boolean isLost) {
        stateChanged(isLost, Storage.TriggerType.Meeting);
    }

    /***************************************************************
     * HomeFragment Toolbar calls >>>>>
     ***************************************************************/
    @Override // HomeFragment
    public void openMeetingFragment() {
        Log.d("TAGG", "select 5");
        selectItem(sideMenuAdapter.getMeetingIndex());
    }

    @Override // HomeFragment
    public void openJourneyFragment() {
        selectItem(sideMenuAdapter.getJourneyIndex());
    }

    @Override // HomeFragment
    public void openProfileFragment() {
        selectItem(sideMenuAdapter.getProfileIndex());
    }

    @Override
    public void openSideMenu() {
        drawerSwitcher();
    }

    /**
     * Same mode choice as a meeting cancel, except the fallback mode is 2.
     */
    @Override // JourneyFrag... callback
    public void onJourneyCancel (){
        if(Session.isJourneyMeetingRunning()) {
            showNewAreYouSafeDialog(6);

        }else {
            showNewAreYouSafeDialog(2);
        }
    }

    @Override //JourneyFrag... callback
    public void goToHome() {
        selectItem(sideMenuAdapter.getHomeIndex()); // to have some trigger done (not only home)
    }
  /***************************************************************
     * Main activity Toolbar calls >>>>>
     ***************************************************************/

    @Click(R.id.btn_home)
    public void tabSelected(View v) {
        // The annotation binds only btn_home clicks here; other callers pass their own view, as
        // selectItem's report row does with btn_exit. The switch uses the view's tag, which must
        // be non-null. Each call first shows the bottom bar, and the journey case hides it again.
        String tag = v.getTag().toString();
        bottomLayout.setVisibility(View.VISIBLE);
        switch (tag) {
            case "meeting":
                // While the panel has not been hidden, any queued hide task is cancelled with
                // interruption and hidePanel runs at once, so the panel hides right away instead
                // of after a delay.
                boolean isInterrupt = interruptHidePhoneIfRunning;
                if (isInterrupt) {
                    BackgroundExecutor.cancelAll("cancellable_task_hide", isInterrupt);
                    hidePanel();
                }
                Log.d("TAGG", "select 3");
                selectItem(sideMenuAdapter.getMeetingIndex());
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
                break;
            case "journey":
                isInterrupt = interruptHidePhoneIfRunning;
                if (isInterrupt) {
                    BackgroundExecutor.cancelAll("cancellable_task_hide", isInterrupt);
                    hidePanel();
                }
                // The journey screen runs without the bottom bar, so it is hidden before the
                // journey item is selected.
                bottomLayout.setVisibility(View.GONE);

                // An unfinished journey tutorial is reset and pointed at this activity before the
                // journey screen opens.
                if (!TutorialPresenter.getInstance().getJourneyCompleted()) {
                    TutorialPresenter.getInstance().resetTutorial(TutorialPresenter.FlowType.journey);
                    TutorialPresenter.getInstance().setAppScreen(this);
                }
                selectItem(sideMenuAdapter.getJourneyIndex());
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
                selectButton(btnJourney);
                break;
            case "home":
                // If the top back-stack entry is named "HomeFragment", it returns without adding a
                // second home screen; otherwise it selects the home row.
                int homeIndex = sideMenuAdapter.getHomeIndex();
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
                    if (entry.getName() != null) {
                        if (sideMenuAdapter.getHomeIndex() == homeIndex && entry.getName().equals("HomeFragment")) {
                            return;
                        }
                    }
                }
                selectItem(homeIndex);
                break;
            // Opens reporting. When settings report 1, the reports fragment replaces the content.
            // Otherwise the prompt fragment is added on top, unless it is already the last
            // fragment, so repeat taps don't stack prompts.
            case "exit":
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
                FragmentManager fn = getSupportFragmentManager();
                // Both branches commit allowing state loss, so a tap after state has been saved
                // still changes the screen.
                if (Session.getInstance().getSettingsData().reports == 1) {
                    Fragment frag = new ReportsFragment_();
                    fn.beginTransaction().replace(R.id.content_frame, frag, "ReportsFragment").addToBackStack("ReportsFragment").commitAllowingStateLoss();
                    mLastFragment = frag;
                } else {
                    if (mLastFragment == null || !mLastFragment.getClass().getSimpleName().equals("ReportPromptFragment")) {
                        Fragment frag = new ReportPromptFragment();
                        fn.beginTransaction().add(R.id.content_frame, frag, frag.getClass().getSimpleName()).addToBackStack(frag.getClass().getSimpleName()).commitAllowingStateLoss();
                        mLastFragment = frag;
                    }

                }
                SA.INSTANCE.screen(SA.Screen.report);
                selectButton(btnExit);
                break;
            // The wallet tab cancels the pending hide in the same way, then toggles the drawer
            // instead of opening a screen.
            case "file_wallet":
                isInterrupt = interruptHidePhoneIfRunning;
                if (isInterrupt) {
                    BackgroundExecutor.cancelAll("cancellable_task_hide", isInterrupt);
                    hidePanel();
                }
                drawerSwitcher();
                break;
        }
    }

    /**
     * Uses the RIGHT gravity, which is the same edge as END in left-to-right layouts.
     */
    private void drawerSwitcher() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Builds the screen in order: it checks the session, inflates the layout, registers listeners,
     * tints the buttons, and creates the drawer adapter and toggle. It then applies the feature
     * flags. Most steps need the views bound by setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Autologin is enabled before the session check, so the restart below can log back in.
        Storage.getInstance(this).enableAutologin(true);
        // Reading the login data throws NullPointerException when there is no session.
        // super.onCreate still runs in that branch because Android requires it before the activity
        // finishes.
        try {
            Session.getInstance().getLoginResponse().getLoginData();
        } catch (NullPointerException e) {
            // no login session: restart the app
            super.onCreate(savedInstanceState);
            Utils.restartApp(MainActivity.this);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);

        // Binds the annotated view fields; every view access below depends on this call coming
        // first.
        setContentView(R.layout.activity_main);
        // Marker taps from the safe-place view model fill the details view with the tapped place.
        SafePlaceViewModel.INSTANCE.setMarkerClickCallback(safePlaceModel -> {
            SafePlaceDetailsView safePlaceDetailsView = (SafePlaceDetailsView) findViewById(R.id.safe_place_details_view);
            safePlaceDetailsView.setup((SafePlaceModel) safePlaceModel,MainActivity.this);
        });

        SA.INSTANCE.screen(SA.Screen.home);
        // After each back-stack change, the fragment now on top of content_frame is reloaded if it
        // implements Reloadable, so returning to a screen refreshes it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment top = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (top instanceof Reloadable) {
                    ((Reloadable)top).reload();
                }
            }
        });

        // Tints each bottom button icon with the banner colour; buttons without a drawable are
        // skipped for tinting.
        ImageButton[] buttonList = {
                btnHome,
                btnJourney,
                btnMeeting,
                btnMenu,
                btnExit,};

        // The exit button always shows the report icon, set here and again in selectButton.
        Drawable replaceDrawable = getResources().getDrawable(R.drawable.ic_report_bottom_bar);
        btnExit.setImageDrawable(replaceDrawable);

        Drawable drawable;
        for (ImageButton button : buttonList) {
            drawable = button.getDrawable();
            if (drawable != null) {
                drawable.setColorFilter(ContextCompat.getColor(this, R.color.bottom_banner_icon_colour),
                        android.graphics.PorterDuff.Mode.SRC_ATOP);
            }
            button.setImageDrawable(drawable);
        }

        mTitle = mDrawerTitle = getTitle();

        // Both list builders read session, settings and payment data. A NullPointerException from
        // any of them ends every task of the app and kills the process instead of showing a
        // half-built drawer.
        try {
            sideMenuAdapter = new SlideMenuAdapter(
                    LokaliseContextWrapper.wrap(this),
                    mRemoteConfig.getFontColor(),
                    setDrawerBottomMenuStrings(),
                    setDrawerBottomMenuIcons()
            );
        } catch (NullPointerException e) {
            finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            return;
        }


        // Sets the shadow for the START-edge drawer.
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        drawerListView.setAdapter(sideMenuAdapter);

        // Row clicks in the adapter go straight to selectItem with the row position.
        sideMenuAdapter.setOnClickToItemListner(this::selectItem);
        // Changes the action-bar title when the drawer settles open or closed; each method returns
        // early when there is no action bar.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                if (getSupportActionBar() == null) {
                    return;
                }
                getSupportActionBar().setTitle(mTitle);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                if (getSupportActionBar() == null) {
                    return;
                }
                getSupportActionBar().setTitle(mDrawerTitle);
                SA.INSTANCE.screen(SA.Screen.settings);
            }
        };

        drawerLayout.addDrawerListener(mDrawerToggle);

        // Only on a fresh start, not after recreation, an Intent from a notification opens the
        // meeting row. While a meeting runs, selectItem turns this into the timer screen.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("FROM_NOTIFICATION", false)) {
                Log.d("TAGG", "select 4");
                selectItem(sideMenuAdapter.getMeetingIndex());
            }
        }

        initFallTraking();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setShowHideAnimationEnabled(false);
        }
        setupVersionLabel();

        // A non-empty test-alert commence text means a test period is active, and the user is told
        // so at start.
        if (TestAlertCommence.getInstance().getCommenceValueText(this).length() > 0) {
            showErrorDialog(getString(R.string.test_period_alert));
        }

        // ////////////////// FEATURES START ///////////////////////
        if (mRemoteConfig.getFeatures() != null) {
            // When the features map exists, journey and meeting buttons show only for their keys
            // and the menu button is always hidden. The exit button shows only when settings
            // reports are non-zero and the "report" key is present. A null map leaves the layout's
            // visibility.
            btnJourney.setVisibility(mRemoteConfig.getFeatures().get("journey") != null ? View.VISIBLE : View.GONE);
            btnMeeting.setVisibility(mRemoteConfig.getFeatures().get("meeting") != null ? View.VISIBLE : View.GONE);
            btnMenu.setVisibility(View.GONE);
            boolean isReportEnabled = mRemoteConfig.getFeatures().get("report") != null;
            if (Session.getInstance().getSettingsData().reports == 0) {
                btnExit.setVisibility(View.GONE);
            } else {
                btnExit.setVisibility(isReportEnabled ? View.VISIBLE : View.GONE);
            }
        }
        // ////////////////// FEATURES END ///////////////////////

        tuneSupportActionBar();

        // Clips the bottom bar to the rounded outline so its children follow the corners.
        bottomLayout.setOutlineProvider(new RoundedCornersOutlineProvider());
        bottomLayout.setClipToOutline(true);

        // After the tutorial is complete, the main tutorial overlay starts invisible.
        if (TutorialManager.INSTANCE.getTutorialCompleted()) {
            findViewById(R.id.mainTutorialView).setVisibility(View.INVISIBLE);//setup it as invisible
        }
        // A second back-stack listener, so both run on every change; this one refreshes the
        // meeting and journey state on the home screen.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (mLastFragment instanceof HomeFragment) {
                    ((HomeFragment) mLastFragment).setupUIMeetingJourney();
                }
            }
        });
    }

    /**
     * The toggle only sees configuration changes passed on from here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Re-tints all five buttons: the pressed one gets the lighter banner colour and the rest get
     * the normal colour. The exit button's report icon is reset first.
     */
    void selectButton(ImageButton pressed_btn) {
        ImageButton[] buttonList = {btnHome, btnJourney, btnMeeting, btnMenu, btnExit};

        Drawable replaceDrawable = getResources().getDrawable(R.drawable.ic_report_bottom_bar);
        btnExit.setImageDrawable(replaceDrawable);

        Drawable drawable;
        for (ImageButton button : buttonList) {
            drawable = button.getDrawable();
            if (drawable != null) {

                if (pressed_btn == button) {
                    drawable.setColorFilter(getLighterColor(ContextCompat.getColor(this, R.color.bottom_banner_icon_colour)),
                            android.graphics.PorterDuff.Mode.SRC_ATOP);
                } else {
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.bottom_banner_icon_colour),
                            android.graphics.PorterDuff.Mode.SRC_ATOP);
                }
            }
            button.setImageDrawable(drawable);
        }
    }

    /**
     * Shifts the colour in HSV space: saturation minus 0.3 and value plus 0.3. For example, S 0.8
     * and V 0.5 become 0.5 and 0.8. HSVToColor pins out-of-range values, so S 0.2 becomes 0, and
     * it returns the colour fully opaque.
     */
    public int getLighterColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] -= 0.3f;
        hsv[2] += 0.3f;
        return Color.HSVToColor(hsv);
    }

    /*
     * Called when a particular item from the navigation drawer is selected.
     */
    public void selectItem(int position) {
        // Central dispatcher for a drawer position. Rows are tested in the order below, and the
        // first match wins. Fragment rows replace content_frame and update mLastFragment and the
        // checked row. Activity and action rows start their target and return early, usually
        // setting activeFragmentId back to -1.
        bottomLayout.setVisibility(View.VISIBLE);
        Log.d("TAGG", "select item " + position);
        // Evidence rows never become the active position; they open the evidence screen, and
        // previousPosition keeps the earlier row checked.
        if (!sideMenuAdapter.isEvidence(position)) {
            previousPosition = position;
            activeFragmentId = position;
        } else {
            startEvidenceScreen();
            return;
        }

        // While a meeting runs, the meeting row opens the existing timer rather than a new meeting
        // setup.
        if (Session.isMeetingRunning) {
            if (sideMenuAdapter.isMeeting(position)) {
                goToMeetingFragment();
                return;
            }
        }

        // Pick the screen for the selected position
        Fragment fragment = null;
        String tag = "";
        FragmentManager fragmentManager = getSupportFragmentManager();
        // If the home screen is already the last fragment, no fragment is made. A new HomeFragment
        // is also registered as the bottom-bar listener, so it must implement
        // BottomBarStateListener.
        if (sideMenuAdapter.isHome(position)) {
            // home button
            if (mLastFragment != null && mLastFragment.getClass().equals(HomeFragment_.class)) {
                // do nothing (we are already on this fragment)
            } else {

                fragment = HomeFragment.newInstance();
                setBottomBarStateListener((BottomBarStateListener) fragment);
            }

            tag = "HomeFragment";
            selectButton(btnHome);
        } else if (sideMenuAdapter.isTestAlarm(position)) {
            activeFragmentId = -1;
            if (!Session.isJourneyStart && !Session.isMeetingRunning) {
                Intent testAlarmIntent = new Intent();
                testAlarmIntent.putExtra("isTestAlarm", true);
                testAlarmIntent.setClass(getApplicationContext(), AlarmActivity_.class);
                startActivity(testAlarmIntent);
            } else {
                Utils.showErrorDialog(this, getString(R.string.test_alert_error));
            }
            return;
        } else if (sideMenuAdapter.isIntegrations(position)) {
            activeFragmentId = -1;
            BluetoothHelper.INSTANCE.openIntegrations(this);
            return;
        }  else if (sideMenuAdapter.isRestartTutorial(position)) {
            // Selects home first by calling itself, so the reset tutorial starts over the home
            // screen.
            activeFragmentId = -1;
            drawerLayout.closeDrawer(GravityCompat.END);
            selectItem(sideMenuAdapter.getHomeIndex());
            startActivity(new Intent(this, ResetTutorialActivity.class));
            return;
        } else if (sideMenuAdapter.isReport(position)) {
            // Hides the action bar and drawer, then reuses the exit tab's report flow.
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            drawerLayout.closeDrawer(GravityCompat.END);
            tabSelected(findViewById(R.id.btn_exit));
            return;
        } else if (sideMenuAdapter.isSupport(position)) {
            WebViewActivity.startActivity(Session.getInstance().getSettingsData().supportUrl, this);
            return;
        } else if (sideMenuAdapter.isSavedLocations(position)) {
            // Same home-first pattern as restart tutorial, then opens the journey activity limited
            // to saved locations.
            activeFragmentId = -1;
            drawerLayout.closeDrawer(GravityCompat.END);
            selectItem(sideMenuAdapter.getHomeIndex());
            Intent intent = new Intent(this, Journey3Activity_.class);
            intent.putExtra("is_saved_locations_only_key", true);
            startActivity(intent);
            return;
        } else if (sideMenuAdapter.isInviteUsers(position)) {
            activeFragmentId = -1;
            drawerLayout.closeDrawer(GravityCompat.END);
            selectItem(sideMenuAdapter.getHomeIndex());
            startActivity(new Intent(this, InviteUsersActivity.class));
            return;
        } else if (sideMenuAdapter.isProfile(position)) {
            // Profile opens its own activity and tells it whether the tutorial is in its profile
            // flow.
            activeFragmentId = -1;
            Intent mainIntent = new Intent();
            mainIntent.setClass(getApplicationContext(), Profile2Activity.class);
            mainIntent.putExtra(OPEN_TUTORIAL, TutorialPresenter.getInstance().isProfileFlow());
            startActivity(mainIntent);
            return;
        } else if (sideMenuAdapter.isGhostMode(position)) {
            // Acts only when the last fragment is a HomeFragment.
            drawerLayout.closeDrawer(GravityCompat.END);
            // Ghost mode and chat act only when the last fragment is a HomeFragment; otherwise
            // they just close the drawer.
            if (mLastFragment instanceof HomeFragment) {
                ((HomeFragment) mLastFragment).onGhostMode();
            }
            return;
        } else if (sideMenuAdapter.isChat(position)) {
            drawerLayout.closeDrawer(GravityCompat.END);
            if (mLastFragment instanceof HomeFragment) {
                ((HomeFragment) mLastFragment).onOpenChat();
            }
            return;
        } else if (sideMenuAdapter.isCheckIn(position)) {
            // With ghost mode enabled, check-in opens 1000 ms later; otherwise it opens at once.
            drawerLayout.closeDrawer(GravityCompat.END);

            if (GhostModePresenter.INSTANCE.getEnabled()) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The one-shot Timer is cancelled inside its own task so its thread ends.
                        // The activity start is posted to the UI thread.
                        timer.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(MainActivity.this, CheckinActivity.class));
                            }
                        });
                    }
                }, 1000);
            } else {
                startActivity(new Intent(this, CheckinActivity.class));
            }
            return;
        } else if (sideMenuAdapter.isShareLocation(position)) {
            // Share location closes the drawer and launches through resultLauncher; its result
            // callback shows the dialog.
            onShareLocation();
            return;
        } else {
            // The journey fragment depends on whether a journey has started. If a JourneyFragment_
            // is already last, no fragment is made and the bottom bar is hidden.
            if (sideMenuAdapter.isJourney(position)) {
                if (mLastFragment != null && mLastFragment.getClass().equals(JourneyFragment_.class)) {
                    // do nothing (we are already on this fragment)
                } else
                    fragment = Session.isJourneyStart ? JourneyStartFragment.newInstance() : JourneyFirstFragment.newInstance(null);
                tag = "JourneyFragment";
                selectButton(btnJourney);
                bottomLayout.setVisibility(View.GONE);
            } else if (sideMenuAdapter.isMeeting(position)) {
                // Each meeting selection makes a new MeetingFragment.
                fragment = MeetingFragment.newInstance();
                tag = "MeetingFragment";
                selectButton(btnMeeting);
                SA.INSTANCE.screen(SA.Screen.meetingDescription);
                SA.INSTANCE.screen(SA.Screen.meetingDetails);
                SA.INSTANCE.screen(SA.Screen.meetingTimer);
            } else if (sideMenuAdapter.isSettings(position)) {
                // Opens the alert profile editor for the current storage profile, with the view
                // tag "edit_" followed by that profile.
                activeFragmentId = -1;
                Intent modeintent = new Intent();
                modeintent.setClass(getApplicationContext(), EditAlarmProfileActivity_.class);
                modeintent.putExtra("ViewTag", "edit_" + Storage.getInstance(this).getProfile());
                startActivity(modeintent);
                SA.INSTANCE.screen(SA.Screen.alertProfile);
                return;
            } else if (sideMenuAdapter.isEvidence(position)) {
                startEvidenceScreen();
                return;
            }  else if (sideMenuAdapter.isWallet(position)) {
                // The wallet shows a fixed web address inside the content frame.
                fragment = WebPageFragment.newInstance("https://www.safety-vendor.example");
                tag = "WalletFragment";
            } else if (sideMenuAdapter.isDynamic(position)) {
                // A dynamic row's URL starting with "tel:" places a call if CALL_PHONE is granted,
                // or asks for the permission. The call is not retried after the permission is
                // granted. Any other URL opens in the web view activity.
                String urlForButton = sideMenuAdapter.getUrlForButton(position);
                if (urlForButton.startsWith("tel:")) {
                    if (PermissionUtils.isPermissionsGranted(this,
                            new String[]{Manifest.permission.CALL_PHONE})) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(urlForButton));
                        startActivity(intent);
                    } else {
                        PermissionUtils.callPermissions(this,
                                new String[]{Manifest.permission.CALL_PHONE});
                    }
                } else {
                    WebViewActivity.startActivity(urlForButton, this);
                }
                return;
            } else if (sideMenuAdapter.isAlertProfile(position)) {
                activeFragmentId = -1;
                Intent modeintent = new Intent();
                modeintent.setClass(getApplicationContext(), EditAlarmProfileActivity_.class);
                modeintent.putExtra("ViewTag", "edit_" + Storage.getInstance(this).getProfile());
                startActivity(modeintent);
                SA.INSTANCE.screen(SA.Screen.alertProfile);
                return;
            } else if (sideMenuAdapter.isContacts(position) && RemoteConfig_.getInstance_(Session.context).hasFeature("ec")) {
                // Contacts open only with feature "ec"; without it the row falls through to the
                // later tests.
                activeFragmentId = -1;
                Intent mainIntent = new Intent();
                mainIntent.setClass(getApplicationContext(), Contacts2Activity.class);
                startActivity(mainIntent);
                return;
            }  else if (sideMenuAdapter.isManageSubscription(position)) {
                activeFragmentId = -1;
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), ManageSubscriptionActivity.class);
                startActivity(intent);
                return;
            } else if (sideMenuAdapter.isChangeLoginDetails(position)) {
                activeFragmentId = -1;
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), UpdateLoginDetailsActivity.class);
                startActivity(intent);
                return;
            } else if (sideMenuAdapter.isAppAppearance(position)) {
                activeFragmentId = -1;
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), AppAppearanceSetupActivity.class);
                startActivity(intent);
                return;
            } else {
                // Unmatched positions are logged and leave the drawer and checked row unchanged.
                Log.e(TAG, "No fragment found");
                return;
            }
        }
        // Insert the fragment by replacing any existing fragment

        if (fragment != null) {
            // The tag doubles as the back-stack name, which tabSelected's home case reads to avoid
            // duplicates.
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, tag)
                    .addToBackStack(tag).commitAllowingStateLoss();

        }
        // Set even when no fragment was made, so mLastFragment becomes null in the already-showing
        // case.
        mLastFragment = fragment;

        // Highlight the selected item and close the drawer
        drawerListView.setItemChecked(position, true);
        // Closes the drawer after a fragment change or after re-selecting the screen already
        // shown.
        drawerLayout.closeDrawer(drawerListLayout);
    }

    /**
     * Opens the journey setup with a preset destination, tagged and back-stacked like the journey
     * row, but leaves mLastFragment unchanged.
     */
    public void showJourneyWithEndLocation(LatLng latLng) {
        Fragment fragment1 = JourneyFirstFragment.newInstance(latLng);
        selectButton(btnJourney);
        bottomLayout.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment1, "JourneyFragment").addToBackStack("JourneyFragment").commitAllowingStateLoss();
    }

    /**
     * Last non-evidence position; startEvidenceScreen re-checks it so the evidence row never stays
     * highlighted.
     */
    int previousPosition = -1;

    /**
     * Starts the evidence activity, restores the earlier checked row and closes the drawer.
     */
    private void startEvidenceScreen() {
        Intent mainIntent = new Intent();
        mainIntent.setClass(getApplicationContext(), EvidenceActivity_.class);
        startActivity(mainIntent);
        drawerListView.setItemChecked(previousPosition, true);
        drawerLayout.closeDrawer(drawerListLayout);
    }

    /**
     * Removes the fragment tagged "PIN_FRAGMENT_TAG" if one is attached; nothing happens
     * otherwise.
     */
    protected void hideCancelFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("PIN_FRAGMENT_TAG");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Reuses the kept timer fragment. If none is kept, one is built from the saved meeting data,
     * with data[0] as hours, data[1] as minutes and data[2] as the man-down flag.
     */
    protected void goToMeetingFragment() {
        selectButton(btnMeeting);
        Log.d("TAGG", "goToMeetingFragment");
        Object[] data = getMeetingData();
        if (fragmentMeetingTimer == null && data != null) {
            fragmentMeetingTimer = MeetingTimerFragment.newInstance(((int) data[0]), ((int) data[1]), ((boolean) data[2]));
        }
        // Pushed under "FragmentMeetingTimer", and the drawer is closed afterwards.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentMeetingTimer, "FragmentMeetingTimer").addToBackStack("FragmentMeetingTimer").commitAllowingStateLoss();
        drawerLayout.closeDrawer(Gravity.RIGHT);

    }

    /**
     * Held across selections so the running meeting keeps the same timer fragment;
     * startMeetingFragment sets it, and goToMeetingFragment fills it from saved data when it is
     * null.
     */
    Fragment fragmentMeetingTimer;

    /**
     * Clearing mLastFragment makes the home selection build a new HomeFragment instead of treating
     * home as already shown.
     */
    public void tryToUpdateUIMeetingJourney() {
        mLastFragment = null;
        onMeetingGoToHome();
    }

    @Override
    public void onTimerUpdate(int m) {

    }

    @Override
    public void onPinListener(boolean isDuress, boolean isTestAlert, int mode) {
    }

    @Override
    public void onUserAnswer(boolean safe, int mode) {
        Log.d("TAG", "onUserAnswer");
    }

    @Override
    public void showNextPage() {

    }

    @Override
    public void startAlert(boolean alert) {
    }

    /**
     * Builds the minutes-only timer fragment without saving data or navigating; failures are
     * logged.
     */
    void startMeetingFragment(int minutes, boolean isMan) {
        try {
            fragmentMeetingTimer = MeetingTimerFragment.newInstance(minutes, isMan);
        } catch (Exception e) {
            Log.e(TAG, "startMeetingFragment", e);
        }
    }

    /**
     * Saves the duration first so goToMeetingFragment can rebuild the timer later, then builds the
     * timer. It clears mLastFragment so selecting home makes a new HomeFragment.
     */
    void startMeetingFragment(int hours, int minutes, boolean isMan) {
        try {
            persistMeetingData(hours, minutes, isMan);
            fragmentMeetingTimer = MeetingTimerFragment.newInstance(hours, minutes, isMan);
            int index = sideMenuAdapter.getHomeIndex();
            mLastFragment = null;
            selectItem(index);
        } catch (Exception e) {
            Log.e(TAG, "startMeetingFragment", e);
        }
    }

    /**
     * Stores hours under "h", minutes under "m" and the man-down flag under "mandown" in the
     * private "meetingData" preferences, written asynchronously.
     */
    private void persistMeetingData(int hours, int minutes, boolean isMan) {
        SharedPreferences sharedPref = getSharedPreferences("meetingData", Context.MODE_PRIVATE);
        sharedPref.edit().putInt("h", hours).putInt("m", minutes).putBoolean("mandown", isMan).apply();
    }

    /**
     * Only the presence of "h" decides. It returns boxed Integer, Integer and Boolean values in
     * that order, or null if no meeting was ever saved.
     */
    private Object[] getMeetingData() {
        SharedPreferences sharedPref = getSharedPreferences("meetingData", Context.MODE_PRIVATE);
        if (sharedPref.contains("h")) {
            return new Object[]{
                    sharedPref.getInt("h", 0),
                    sharedPref.getInt("m", 0),
                    sharedPref.getBoolean("mandown", false)
            };
        }
        return null;
    }

	/**
	 * Drops the menu listener and stops the inherited pulse after the base teardown.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		onMenuChangePhoto = null;
		stopPulse();
	}

    public boolean isBottomBarHiden() {
        return isBottomBarHiden;
    }

    public void popToRoot() {
        // Pops the report flow: its first entry, the prompt, and every step above it; the next
        // report starts with fresh steps, as after a submit.
        getSupportFragmentManager().popBackStackImmediate("ReportPromptFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Resets the report router's state after the pop.
        Router.INSTANCE.reset();
    }

    /**
     * Posts to the UI thread so any thread can call it; shows a short snackbar with red text over
     * the content root.
     */
    public void showErrorSnackbar(String message) {
        runOnUiThread(() -> Snackbar.make(findViewById(android.R.id.content), message , Snackbar.LENGTH_SHORT )
                .setTextColor(getResources().getColor(R.color.red)).show());

    }

    public void showErrorSnackbar(int messId) {
        runOnUiThread(() -> Snackbar.make(findViewById(android.R.id.content), messId , Snackbar.LENGTH_SHORT )
                .setTextColor(getResources().getColor(R.color.red)).show());

    }

    /**
     * Closes the drawer before launching the contact picker.
     */
    public void onShareLocation() {
        drawerLayout.closeDrawer(GravityCompat.END);

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ShareLocationActivity.class);
        resultLauncher.launch(intent);
    }
}
