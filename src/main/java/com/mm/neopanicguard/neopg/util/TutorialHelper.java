/*
 * Loads the tutorial screens for one TutorialType from a JSON asset, a map from screen-number
 * strings to TutorialEntity, and shows them as TutorialScreenDialog fragments. The dialog buttons
 * chain the screens: TEST_ALERT marks this tutorial as shown and starts a test alarm. SHOW_SCREEN
 * moves to another screen, first opening the side drawer or selecting a side-menu item for screens
 * 1 to 4. SKIP marks it shown and sends a broadcast. Per-type "shown" flags live in a private
 * preferences file that resetTutorials clears. Screens 1 to 4 cast the activity to MainActivity,
 * so those paths need one.
 */
package com.mm.neopanicguard.neopg.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.AlarmActivity_;
import com.mm.neopanicguard.neopg.activity.MainActivity;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.TutorialScreenDialog;
import com.mm.neopanicguard.neopg.objects.TutorialEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class TutorialHelper {

    /**
     * Preferences file holding one "shown" boolean per TutorialType.
     */
    private static final String TUTORIAL_PREFS = "tutorial_preferences";

    private static final String TUTORIAL_DIALOG_TAG = "TUTORIAL_DIALOG_TAG";
    private static final String TUTORIAL_MAIN_EXTRA = "TUTORIAL_MAIN_EXTRA";
    private static final String TUTORIAL_MEETING_EXTRA = "TUTORIAL_MEETING_EXTRA";

    private static final String TUTORIAL_JOURNEY_EXTRA = "TUTORIAL_JOURNEY_EXTRA";

    /**
     * Screen numbers match the JSON keys and the action's getScreenNum. Screens 1 and 2 are
     * highlighted inside the drawer list, while 3 and 4 select a side-menu item before showing.
     */
    private static final int CONTACT_TUTORIAL = 1;
    private static final int SETTINGS_TUTORIAL = 2;
    private static final int PROFILE_TUTORIAL = 3;
    private static final int ALERT_TUTORIAL = 4;

    private FragmentActivity activity;
    private Map<String, TutorialEntity> tutorialData;
    private TutorialType type;

    /**
     * fileName is the asset path that readData opens; for example, MAIN reads "tutorial_screens".
     */
    public enum TutorialType {
        MAIN("tutorial_screens"),
        MEETING("meeting_screen"),
        JOURNEY("journey_screen");

        String fileName;

        TutorialType(String fileName){
            this.fileName = fileName;
        }
    }

    public TutorialHelper(FragmentActivity activity, TutorialType type){
        this.activity = activity;
        this.type = type;
        // Read eagerly here. An empty or unreadable asset leaves tutorialData null, because Gson
        // returns null for empty input, and showTutorialScreen checks for that.
        tutorialData = readData(activity, type.fileName);
    }

    /**
     * Sets all three flags to false so every tutorial counts as not yet shown.
     */
    public static void resetTutorials(Context context){
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean(TUTORIAL_MAIN_EXTRA, false).apply();
        prefs.edit().putBoolean(TUTORIAL_MEETING_EXTRA, false).apply();
        prefs.edit().putBoolean(TUTORIAL_JOURNEY_EXTRA, false).apply();
    }

    /**
     * The switch covers all three enum values, so extraKey is always one of the three real keys.
     */
    private void setTutorialShowed(){
        String extraKey = "";
        switch (this.type){
            case MAIN:
                extraKey = TUTORIAL_MAIN_EXTRA;
                break;
            case MEETING:
                extraKey = TUTORIAL_MEETING_EXTRA;
                break;
            case JOURNEY:
                extraKey = TUTORIAL_JOURNEY_EXTRA;
                break;
        }

        getPreferences(activity).edit().putBoolean(extraKey, true).apply();
    }

    /**
     * Parses every key as an int and returns the smallest; keys "3", "1", "2" give 1. An empty map
     * throws ArrayIndexOutOfBoundsException, and a non-numeric key throws NumberFormatException.
     */
    private int getStarterIndex(){
        String[] array = tutorialData.keySet().toArray(new String[tutorialData.size()]);
        int result = Integer.parseInt(array[0]);

        for(String s : array){
            int value = Integer.parseInt(s);
            if(value < result){
                result = value;
            }
        }

        return result;
    }

    /**
     * If the right-side drawer is already open, the target row is looked up at once. Otherwise a
     * listener waits for the drawer to finish opening, so the list row is on screen when
     * findFocusView searches for it.
     */
    private void openDrawer(final int screen){
        if(((MainActivity)activity).drawerLayout.isDrawerOpen(Gravity.RIGHT)){ // menu is already opened
            findFocusView(screen);
        } else {
            DrawerLayout.DrawerListener listener = new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // The listener removes itself after the first open so later drawer openings do
                    // not re-run the tutorial.
                    findFocusView(screen);
                    ((MainActivity)activity).drawerLayout.removeDrawerListener(this);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            };

            ((MainActivity)activity).drawerLayout.addDrawerListener(listener);
            ((MainActivity)activity).drawerLayout.openDrawer(Gravity.RIGHT);

        }
    }

    /**
     * Only screens 1 and 2 set an index. Any other screen keeps -1, for which getChildAt returns
     * null, and the dialog then opens with no focus view.
     */
    private void findFocusView(int screen){
        View view = null;
        int index = -1;
        switch (screen){
            case CONTACT_TUTORIAL:
                index = ((MainActivity)activity).sideMenuAdapter.getContactsIndex();
                break;
            case SETTINGS_TUTORIAL:
                index = ((MainActivity)activity).sideMenuAdapter.getSettingsIndex();
                break;
        }

        view = ((ListView)activity.findViewById(R.id.left_drawerlist)).getChildAt(index);

        showTutorialScreen(screen, view);
    }

    private void showTutorialScreen(final int key){
        showTutorialScreen(key, null);
    }

    private void showTutorialScreen(final int key, View focusView){
        showTutorialScreen(key, focusView, null);
    }

    /**
     * A null activity falls back to the one given to the constructor. Missing data, a missing key
     * or a null entity end quietly; the first two are logged.
     */
    private void showTutorialScreen(final int key, View focusView, FragmentActivity activity){
        if(activity == null){
            activity = this.activity;
        }

        if(tutorialData == null) {
            L.e("Tutorial data == null");
            return;
        }

        if(!tutorialData.containsKey(String.valueOf(key))){
            L.e("Tutorial data don`t contains value with key " + key);
            return;
        }

        TutorialEntity entity = tutorialData.get(String.valueOf(key));
        if(entity == null){
            return;
        }

        TutorialScreenDialog dialog = TutorialScreenDialog.newInstance(entity);
        // Each button is wired to the action its entity defines, so the JSON alone decides where
        // each button leads.
        dialog.setOnPrimaryClickListener(getOnClickListener(entity.getPrimaryAction(), dialog));
        dialog.setOnSecondaryClickListener(getOnClickListener(entity.getSecondaryAction(), dialog));
        if(focusView != null){
            dialog.setFocusView(focusView);
        }

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, TUTORIAL_DIALOG_TAG);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, though it can then be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * A test alarm starts only when neither a journey nor a meeting is running; otherwise an error
     * dialog is shown. The "isTestAlarm" extra tells AlarmActivity_ it is a test.
     */
    private void startTestAlert() {
        if(!Session.isJourneyStart && !Session.isMeetingRunning) {
            Intent intent = new Intent();
            intent.putExtra("isTestAlarm", true);
            intent.setClass(activity.getApplicationContext(), AlarmActivity_.class);
            activity.startActivity(intent);
        } else {
            Utils.showErrorDialog(activity, activity.getString(R.string.test_alert_error));
        }
    }

    private View.OnClickListener getOnClickListener(final TutorialEntity.TutorialAction action, final TutorialScreenDialog dialog){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current dialog is dismissed before any navigation, so the next screen never
                // stacks on top of it.
                dialog.dismiss();
                switch (action){
                    case TEST_ALERT:
                        setTutorialShowed();
                        startTestAlert();
                        break;
                    case SHOW_SCREEN:
                        // A SHOW_SCREEN action carries its target screen number, which picks the
                        // navigation below.
                        final int targetIndex = action.getScreenNum();
                        switch (targetIndex){
                            case CONTACT_TUTORIAL:
                            case SETTINGS_TUTORIAL:
                                openDrawer(targetIndex);
                                break;
                            case PROFILE_TUTORIAL:
                                ((MainActivity)activity).selectItem(((MainActivity)activity).sideMenuAdapter.getProfileIndex());
                                // Shown without a focus view, after the selected side-menu item
                                // has opened its page.
                                showTutorialScreen(targetIndex);
                                break;
                            case ALERT_TUTORIAL:
                                ((MainActivity)activity).selectItem(((MainActivity)activity).sideMenuAdapter.getSettingsIndex());
                                showTutorialScreen(targetIndex);
                                break;
                            default:
                                // Screen numbers without a special case are shown directly, with
                                // no navigation first.
                                showTutorialScreen(targetIndex);
                                break;
                        }
                        break;
                    case SKIP:
                        setTutorialShowed();
                        // Listeners registered for this action string learn that the tutorial was
                        // skipped.
                        activity.sendBroadcast(new Intent("com.mm.neopanicguard.neopg.TUTORIAL_INTENT"));
                        break;
                }
            }
        };
    }

    /**
     * Joins the asset's lines without newlines, which leaves the JSON valid because whitespace
     * between tokens does not matter. On an IOException the text read so far is parsed, and empty
     * text yields null.
     */
    private HashMap<String, TutorialEntity> readData(Context context, String fileName){
        StringBuilder buf = new StringBuilder();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));

            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        HashMap<String, TutorialEntity> result = new Gson().fromJson(buf.toString(), new TypeToken<HashMap<String, TutorialEntity>>(){}.getType());
        return result;
    }

    /**
     * Static so resetTutorials can reach the flags without creating a helper.
     */
    private static SharedPreferences getPreferences(Context context){
        return context.getSharedPreferences(TUTORIAL_PREFS, Context.MODE_PRIVATE);
    }

    public static boolean needShowTutorial(Context context, TutorialType tutorialScreen){
        return false;
    }

    public void showTutorial(){}
}
