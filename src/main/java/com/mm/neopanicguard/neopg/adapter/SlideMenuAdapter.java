/*
 * Builds the rows of a slide-out menu and draws each one as a header or an item. The constructor
 * reads remote feature flags, session settings and registration settings once to decide which rows
 * exist, and the list does not change after that. Callers map a clicked position back to a menu
 * action through the index lookups and the position predicates. Each lookup scans the rows for a
 * string resource id. getView inflates a row, localises and capitalises its label, tints its icon
 * from a resource, a supplied drawable or a downloaded image, and passes clicks to the registered
 * listener.
 */
package com.mm.neopanicguard.neopg.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lokalise.sdk.LokaliseResources;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.RemoteConfig;
import com.mm.neopanicguard.neopg.RemoteConfig_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.objects.login.OAuthAppDynamicMenuButton;
import com.mm.neopanicguard.neopg.objects.login.SettingsResponse;
import com.mm.neopanicguard.neopg.util.Utils;
import com.mm.neopanicguard.neopg.view.SingleLineTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SlideMenuAdapter extends BaseAdapter {
    /**
     * Returned by getMeetingIndex and getJourneyIndex when that item is absent. The isDynamic,
     * isEvidence and getUrlForButton methods answer these positions, like -1, without reading
     * the list.
     */
    private static final int MEETING_ID = -22;
    private static final int JOURNEY_ID = -23;

    /**
     * Used for inflation, colours and labels. getView casts its getResources() result to
     * LokaliseResources, so any other Context fails there with a ClassCastException.
     */
    private Context context;
    /**
     * Runs parallel to topMenuStaticItemIcons, so entry i of both arrays describes the same
     * account row; changing one without the other shifts every icon after the change.
     */
    private List<Integer> topMenuStaticItemTitleOrder = Arrays.asList(R.string.menu_array_profile,
            R.string.menu_array_contacts, R.string.menu_array_change_login_details, R.string.saved_locations,
            R.string.reg_assign_licenses);
    private int[] topMenuStaticItemIcons = new int[]{R.drawable.ic_menu_profile,
            R.drawable.ic_menu_friends,
            R.drawable.ic_menu_update_pin, R.drawable.ic_pin_on_map_green, R.drawable.ic_assign_licenses};
    /**
     * Holds one entry per row, and a row's adapter position is its index here. The constructor
     * fills it; the index lookups and getView read it.
     */
    private ArrayList<ItemClass> itemClasses = new ArrayList<>();
    /**
     * Stays null until setOnClickToItemListner is called. Each row's click lambda reads this field
     * when the click happens.
     */
    private OnClickToItemListener onClickToItemListner;

    /**
     * Must be called before the user can tap a row, otherwise the click lambda in getView
     * dereferences null.
     */
    public void setOnClickToItemListner(OnClickToItemListener onClickToItemListner) {
        this.onClickToItemListner = onClickToItemListner;
    }

    /**
     * featuresIcons uses fixed slots. Slots 0 to 6 belong to the meeting, journey, report, share
     * location, check-in, ghost mode and chat rows in that order, and slot i+7 belongs to
     * featuresNames.get(i). It therefore needs at least featuresNames.size()+7 entries, even when
     * some features are disabled.
     */
    public SlideMenuAdapter(Context context, int currentProfileOrder, List<Integer> featuresNames, List<Integer> featuresIcons) {
        this.context = context;
        // Feature flags come from the config instance for Session.context, not from the context
        // passed in.
        RemoteConfig remoteConfig = RemoteConfig_.getInstance_(Session.context);

        itemClasses.add(new HeaderClass(R.string.features, null, -1, null));

        // Feature items, each added only when enabled
        if (remoteConfig.hasFeature("meeting")) {
            // Each feature keeps its own slot whether or not earlier features were added, so a
            // disabled meeting row does not shift the journey icon off slot 1.
            itemClasses.add(new ItemClass(R.string.menu_array_meeting, null, featuresIcons.get(0), null));
        }

        if (remoteConfig.hasFeature("journey")) {
            itemClasses.add(new ItemClass(R.string.menu_journey, null, featuresIcons.get(1), null));
        }

        if (remoteConfig.hasFeature("report")) {
            itemClasses.add(new ItemClass(R.string.report, null, featuresIcons.get(2), null));
        }

        // This flag is inverted: the share-location row appears when location sharing is not
        // disabled.
        if (!Session.getInstance().getSettingsData().getDisableLocationSharing()) {
            itemClasses.add(new ItemClass(R.string.share_live_location, null, featuresIcons.get(3), null));
        }

        if (Session.getInstance().getSettingsData().enableCheckins) {
            itemClasses.add(new ItemClass(R.string.check_in, null, featuresIcons.get(4), null));
        }

        if (Session.getInstance().getSettingsData().ghostModeEnabled) {
            itemClasses.add(new ItemClass(R.string.ghost_mode, null, featuresIcons.get(5), null));
        }

        if (Session.getInstance().getSettingsData().chatEnabled) {
            itemClasses.add(new ItemClass(R.string.chat, null, featuresIcons.get(6), null));
        }

        // Feature rows sit between the Features header and this Account header; the static account
        // rows follow it.
        itemClasses.add(new HeaderClass(R.string.account, null, -1, null));

        for (int i = 0; i < topMenuStaticItemTitleOrder.size(); i++) {
            // Each skip rule compares the title at index i, so a skipped row leaves no gap in the
            // icon pairing below.
            if ((topMenuStaticItemTitleOrder.get(i) == R.string.menu_journey && !remoteConfig.hasFeature("journey"))) {
                continue;
            }
            if ((topMenuStaticItemTitleOrder.get(i) == R.string.menu_array_contacts && !remoteConfig.hasFeature("ec"))) {
                continue;
            }
            // The invite row is hidden only when getAllowInviteUsers() returns exactly 0; any
            // other value shows it. This reads the registration manager's settings, not the
            // Session settings used elsewhere.
            if ((topMenuStaticItemTitleOrder.get(i) == R.string.reg_assign_licenses &&
                    RegistrationManager_.getInstance_(Session.context).getSettingsData().getData().getAllowInviteUsers() == 0)) {
                continue;
            }
            topMenuStaticItemTitleOrder.get(i);
            if (topMenuStaticItemTitleOrder.get(i) == R.string.menu_array_change_login_details &&
                    RegistrationManager_.getInstance_(Session.context).getSettingsData().getData().disableCredentialsChange) {
                continue;
            }
            // The icon is taken by index i, not by the count of rows added. For example, if
            // contacts at i=1 is skipped, saved locations at i=3 still gets ic_pin_on_map_green.
            itemClasses.add(new ItemClass(topMenuStaticItemTitleOrder.get(i), null, topMenuStaticItemIcons[i], null));
        }
        SettingsResponse.SettingsData settingsData = Session.getInstance().getSettingsData();
        if (settingsData.enable_evidences) {
            // The evidence row has no string resource (textInt -1) and no resource icon, so
            // getView shows evidences_button_name and the drawable from settings.
            ItemClass e = new ItemClass(-1, settingsData.evidences_button_name, -1, settingsData.evidences_drawable);
            e.isEvidence = true;
            itemClasses.add(e);
        }
        // A null list adds no rows. Each button becomes a row whose label is its name, whose icon
        // is loaded from its icon URL, and whose link getUrlForButton returns.
        List<OAuthAppDynamicMenuButton> dynamicButtons = settingsData.getDynamicButtons();
        if (dynamicButtons != null) {
            for (OAuthAppDynamicMenuButton button : dynamicButtons) {
                ItemClass itemClass = new ItemClass(-1, button.getName(), -1, null);
                itemClass.isDynamic = true;
                itemClass.urlForButton = button.getLink();
                itemClass.mDrawableUrl = button.getIcon();
                itemClasses.add(itemClass);
            }
        }
        // Certain ids start a new section, so their header is added just before the item. For
        // example, if featuresNames is [app_and_alert_settings, home_exit], the rows become App
        // and device header, settings item (featuresIcons.get(7)), an untitled header, then exit
        // (featuresIcons.get(8)).
        for (int i = 0; i < featuresNames.size(); i++) {
            int s = featuresNames.get(i);

            if (s == R.string.app_and_alert_settings) {
                itemClasses.add(new HeaderClass(R.string.app_and_device, null, -1, null));
            }

            if (s == R.string.menu_array_manage_subscription) {
                itemClasses.add(new HeaderClass(R.string.plus_plus, null, -1, null));
            }

            if (s == R.string.menu_array_support) {
                itemClasses.add(new HeaderClass(R.string.menu_help, null, -1, null));
            }

            if (s == R.string.home_exit) {
                // A header with textInt -1 and null text gets no label set in getView, so it shows
                // as an unlabelled separator above exit.
                itemClasses.add(new HeaderClass(-1, null, -1, null));
            }
            itemClasses.add(new ItemClass(s, null, featuresIcons.get(i + 7), null));
        }
    }

    /**
     * Scans in row order and returns the first row with this string id. ItemClass does not
     * override equals, so indexOf finds that same object's position. Returns -1 when no row has
     * the id; the other lookups here work the same way.
     */
    public int getHomeIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.home_home)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    public int getSavedLocationsIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.saved_locations)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    public int getProfileIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.menu_array_profile)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    /**
     * Returns JOURNEY_ID instead of -1 when the row is absent, so the position-based checks below
     * treat that value as no row.
     */
    public int getJourneyIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.menu_journey)
                return itemClasses.indexOf(item);
        }
        return JOURNEY_ID;
    }

    public int getContactsIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.menu_array_contacts)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    public int getInviteUsersIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.reg_assign_licenses)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    public int getManageSubscriptionIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.menu_array_manage_subscription)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    public int getChangeLoginDetailsIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.menu_array_change_login_details)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    /**
     * Like getJourneyIndex, this returns its own marker, MEETING_ID, rather than -1 when the row
     * is absent.
     */
    public int getMeetingIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.menu_array_meeting)
                return itemClasses.indexOf(item);
        }
        return MEETING_ID;
    }

    public int getRestartTutorialIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.restart_tutorial)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    public int getIntegrationsIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.integrations)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    public int getAppAppearanceIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.app_appearance)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    public int getSettingsIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.app_and_alert_settings)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    public int getAlertProfileIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.alert_profile)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    public int getSupportIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.menu_array_support)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    public int getExitIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.home_exit)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    public int getTestAlarmIndex() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.start_test_alarm)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    public int getWalletPosition() {
        for (ItemClass item :
                itemClasses) {
            if (item.textInt == R.string.menu_array_wallet_capital)
                return itemClasses.indexOf(item);
        }
        return -1;
    }


    /**
     * Compares against the current result of getHomeIndex, so each call rescans the rows. The
     * other position predicates work the same way.
     */
    public boolean isHome(int position) {
        if (position == getHomeIndex()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isProfile(int position) {
        if (position == getProfileIndex()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isJourney(int position) {
        if (position == getJourneyIndex()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isContacts(int position) {
        if (position == getContactsIndex()) {
            return true;
        } else {
            return false;
        }
    }


    public boolean isInviteUsers(int position) {
        if (position == getInviteUsersIndex()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isManageSubscription(int position) {
        if (position == getManageSubscriptionIndex()) {
            return true;
        } else {
            return false;
        }
    }


    public boolean isChangeLoginDetails(int position) {
        if (position == getChangeLoginDetailsIndex()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isAppAppearance(int position) {
        return position == getAppAppearanceIndex();
    }

    public boolean isMeeting(int position) {
        if (position == getMeetingIndex()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isRestartTutorial(int position) {
        return position == getRestartTutorialIndex();
    }

    public boolean isIntegrations(int position) {
        return position == getIntegrationsIndex();

    }

    /**
     * Positions -1, MEETING_ID and JOURNEY_ID answer false without a lookup. Any other position
     * outside 0..getCount()-1 makes ArrayList.get throw IndexOutOfBoundsException.
     */
    public boolean isDynamic(int position) {
        if (position == -1 || position == MEETING_ID || position == JOURNEY_ID) {
            return false;
        }
        return itemClasses.get(position).isDynamic;
    }

    /**
     * Uses the same guard as isDynamic: those three marker values return false, and other
     * out-of-range positions throw from ArrayList.get.
     */
    public boolean isEvidence(int position) {
        if (position == -1 || position == MEETING_ID || position == JOURNEY_ID) {
            return false;
        }
        return itemClasses.get(position).isEvidence;
    }

    public boolean isSettings(int position) {
        return position == getSettingsIndex();
    }

    public boolean isAlertProfile(int position) {
        return position == getAlertProfileIndex();
    }

    public boolean isWallet(int position) {
        return position == getWalletPosition();
    }

    /**
     * Negative positions return false before the lookup, so -1 never counts as the support row
     * even when no support row exists.
     */
    public boolean isSupport(int position) {
        if (position < 0) {
            return false;
        } else {
            return position == getSupportIndex();
        }
    }

    public boolean isCheckIn(int position) {
        return position == getItemIndex(R.string.check_in);
    }

    public boolean isSavedLocations(int position) {
        return position == getItemIndex(R.string.saved_locations);
    }

    public boolean isShareLocation(int position) {
        return position == getItemIndex(R.string.share_live_location);
    }

    public boolean isReport(int position) {
        return position == getItemIndex(R.string.report);
    }

    public boolean isGhostMode(int position) {
        return position == getItemIndex(R.string.ghost_mode);
    }

    public boolean isChat(int position) {
        return position == getItemIndex(R.string.chat);
    }

    /**
     * General form of the index lookups. Dynamic rows, the evidence row and the untitled separator
     * header all have textInt -1, so passing -1 returns the first of those.
     */
    public int getItemIndex(int name) {
        for (ItemClass item : itemClasses) {
            if (item.textInt == name)
                return itemClasses.indexOf(item);
        }
        return -1;
    }

    public boolean isExit(int position) {
        return position == getExitIndex();
    }

    public boolean isTestAlarm(int position) {
        return position == getTestAlarmIndex();
    }

    /**
     * Only dynamic items have a link. Every other position, including -1, -22 and -23, returns an
     * empty string and not null.
     */
    public String getUrlForButton(int position) {
        if (position == -1 || position == MEETING_ID || position == JOURNEY_ID) {
            return "";
        } else {
            // A position at or past getCount() throws from ArrayList.get instead of returning the
            // empty string.
            if (itemClasses.get(position).isDynamic) {
                return itemClasses.get(position).urlForButton;
            } else {
                return "";
            }
        }
    }

    @Override
    public int getCount() {
        return itemClasses.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, which is enough because rows never move after
        // construction.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ItemClass item = itemClasses.get(position);
        int layout = item.isHeader() ? R.layout.item_header_list : R.layout.item_menu_list;
        View mView = inflater.inflate(layout, null);
        final ImageView icon = mView.findViewById(com.mm.hollieguard.R.id.menu_icon);
        TextView textView = mView.findViewById(com.mm.hollieguard.R.id.textView4);
        textView.setSelected(true);

        // The remote font colour applies only to item rows; headers keep the colour set in their
        // layout.
        int fontColor = RemoteConfig_.getInstance_(context).getFontColor();
        if (!item.isHeader()) {
            textView.setTextColor(fontColor);
        }
        // When SingleLineTextView.TEXT_SIZE is not -1 it overrides the layout size, and the value
        // is taken as raw pixels.
        if (SingleLineTextView.TEXT_SIZE != -1) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SingleLineTextView.TEXT_SIZE);
        }
        if (item.textInt != -1) {
            // The label is looked up through LokaliseResources first. If that returns an empty
            // string, the application context's own resources are tried next.
            String name = ((LokaliseResources) context.getResources()).getString(item.textInt);
            if (name.length() == 0) {
                name = context.getApplicationContext().getString(item.textInt);
            }
            if (!name.isEmpty()) {
                // Upper-cases only the first character, so "saved locations" becomes "Saved
                // locations". The isEmpty check keeps substring(0, 1) from failing on an empty
                // label.
                textView.setText(name.substring(0, 1).toUpperCase() + name.substring(1));
            }
        } else if (item.textString != null && !item.textString.isEmpty()) {
            String s = item.textString;
            textView.setText(s.substring(0, 1).toUpperCase() + s.substring(1));
        }

        int color = ContextCompat.getColor(context, R.color.menu_icon_colour);
        // A drawableInt of -1 means there is no resource icon. Otherwise the drawable is tinted
        // with SRC_IN before it is turned into a bitmap, so the bitmap keeps the tint.
        if (item.drawableInt != -1) {
            Drawable draw = Session.context.getResources().getDrawable(item.drawableInt);
            draw.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            icon.setImageBitmap(Utils.drawableToBitmap(draw));
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        // A supplied drawable, as on the evidence row, takes priority. Rows without one fall
        // through to the URL load below.
        if (item.drawable != null) {
            icon.setImageBitmap(Utils.drawableToBitmap(item.drawable));
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        } else {
            String url = item.mDrawableUrl;
            // A value without an "https:" prefix gets one added, so a value beginning with "//"
            // becomes a full https address. A null URL is passed on unchanged.
            if (url != null && !item.mDrawableUrl.startsWith("https:")) {
                url = "https:" + item.mDrawableUrl;
            }
            Glide.with(context)
                    .load(url)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            // The drawable is set and tinted inside a posted Runnable, on the
                            // Looper of the thread that built this Handler. The icon and colour
                            // are captured as finals from this getView call.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    icon.setImageDrawable(resource);
                                    resource.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                                }
                            });
                        }
                    });
        }
        // Headers hide the icon view entirely, whatever source filled it above.
        if (item.isHeader()) {
            icon.setVisibility(View.GONE);
        }
        // Replaces the ImageView's earlier SRC_IN filter with SRC_ATOP using the same colour, so
        // every non-header icon ends up with this filter.
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // Reports the position captured when the row was built. The receiver maps it back to an
        // action with the predicates above.
        mView.setOnClickListener(view ->
                onClickToItemListner.selectedItemPosition(position));
        parent.getParent();

        return mView;
    }

    public interface OnClickToItemListener {
        void selectedItemPosition(int position);
    }

    /**
     * Describes one row. A textInt of -1 means the label comes from textString, and a drawableInt
     * of -1 means there is no resource icon. isDynamic, urlForButton and mDrawableUrl are set only
     * on rows built from dynamic buttons.
     */
    public static class ItemClass {
        boolean isDynamic = false;
        boolean isEvidence = false;
        String urlForButton = null;
        int textInt;
        String textString;
        int drawableInt;
        Drawable drawable;
        String mDrawableUrl;

        ItemClass(int textInt, String textString, int drawableInt, Drawable drawable) {
            this.textInt = textInt;
            this.textString = textString;
            this.drawableInt = drawableInt;
            this.drawable = drawable;
        }

        public boolean isHeader() {
            return false;
        }
    }

    /**
     * Differs from ItemClass only in isHeader returning true. That choice decides the header
     * layout, skips the font colour and hides the icon in getView.
     */
    public static class HeaderClass extends ItemClass {
        public HeaderClass(int textInt, String textString, int drawableInt, Drawable drawable) {
            super(textInt, textString, drawableInt, drawable);
        }

        @Override
        public boolean isHeader() {
            return true;
        }
    }
}
