/*
 * Exercises pairing Bluetooth panic buttons and adding GPS trackers through the Integrations
 * screen, using the radio classes Flic2Radio, FlicRadio and VsnRadio, which the tests bring near,
 * press, release and take away. Each test first sets the server's Flic flags, logs in, opens
 * Integrations from the drawer and waits for Session.flespiConfig. It then works on rows that
 * row() binds by position. The row order depends on which Flic types are enabled, so position 1 is
 * the Flic, Flic2 or first tracker row in different tests. Radios, connected buttons and tracker
 * config are held in static state, so the @Before method clears them for every test.
 */
package com.mm.neopanicguard.neopg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.flic.FlicManagerPG;
import com.mm.neopanicguard.neopg.flic2.Flic2ManagerPG;
import com.mm.neopanicguard.neopg.fragment.dialogs.FlespiDeviceFragment;
import com.vsnmobil.vsnconnect.service.VsnRadio;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flic.flic2libandroid.Flic2Manager;
import io.flic.flic2libandroid.Flic2Radio;
import io.flic.poiclib.FlicManager;
import io.flic.poiclib.FlicRadio;

/** Bluetooth panic buttons and GPS trackers, reached from the main screen's Integrations. */
public class IntegrationsTest extends AppTest {

    /**
     * The address every test's button uses; the assertions compare it with the managers' paired
     * buttons.
     */
    private static final String BUTTON = "80:E4:DA:70:00:01";

    /** Bluetooth on, no button near; the button managers and the tracker types of an earlier test forgotten. */
    @Before
    public void bluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Flic2Radio.reset();
        FlicRadio.reset();
        VsnRadio.reset();
        // The managers are singletons and Session.flespiConfig is static; clearing flespiConfig
        // also makes openIntegrations wait for the types to be fetched again.
        Flic2ManagerPG.INSTANCE.setConnectedButton(null);
        FlicManagerPG.INSTANCE.setConnectedButton(null);
        Session.flespiConfig = null;
    }

    @Test
    public void integrationsListTheEnabledButtonsAndTheServersTrackerTypes() throws Exception {
        RecyclerView rows = openIntegrations(openMainScreen(true, true));

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            titles.add(text(row(rows, i), R.id.textViewTitle));
        }
        // With both Flic types enabled the order is the panic button, Flic, Flic2, then the
        // server's two tracker types; row 2, Flic2, reads not paired before any pairing.
        assertEquals(List.of(rows.getContext().getString(R.string.bluetooth_panic_button), "Flic Button", "Flic2 Button",
                "Queclink GL300", "Teltonika TMT250"), titles);
        assertEquals(rows.getContext().getString(R.string.bluetooth_not_paired), text(row(rows, 2), R.id.textViewSubtitle));
    }

    @Test
    public void pairsAFlic2ButtonWithTheInlineWizard() throws Exception {
        // With only Flic2 enabled, Flic2 is row 1.
        RecyclerView rows = openIntegrations(openMainScreen(false, true));
        View wizard = pairFlic2(rows);

        assertEquals(View.VISIBLE, wizard.findViewById(R.id.linearLayoutButtonConnected).getVisibility());
        assertEquals(BUTTON, Flic2Manager.getInstance().getButtons().get(0).getBdAddr());
        assertEquals(rows.getContext().getString(R.string.bluetooth_connected_status), text(row(rows, 1), R.id.textViewSubtitle));
    }

    @Test
    public void withBluetoothOffTheFlic2WizardSaysSo() throws Exception {
        RecyclerView rows = openIntegrations(openMainScreen(false, true));
        // Bluetooth is switched off after the screen opens, and the Flic2 row tap then shows an
        // alert with the disabled notice.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        row(rows, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Bluetooth is currently disabled"));
    }

    @Test
    public void pairsAFlic1ButtonWithItsWizard() throws Exception {
        RecyclerView rows = openIntegrations(openMainScreen(true, false));
        row(rows, 1).performClick();
        Activity wizard = follow(FlicConnectWizartActivity.class).get();
        // Flic 1 pairs through its own wizard activity: the button is pressed, two seconds of
        // looper time pass, then it is released.
        FlicRadio.bringNear(BUTTON, "AAA-111", 70);
        FlicRadio.press(BUTTON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        FlicRadio.release(BUTTON);

        assertEquals(BUTTON, FlicManager.getManager().getKnownButtons().get(0).getBdAddr());
        acceptTheBluetoothWarning(wizard);
    }

    @Test
    public void theHomeBarShowsWhetherThePairedButtonIsConnected() throws Exception {
        Activity main = openMainScreen(false, true);
        pairFlic2(openIntegrations(main));
        View bar = main.findViewById(R.id.fragment_home_bluetooth_icon);

        // Taking the button away returns the home bar icon to the feature colour, and bringing it
        // near again turns it green.
        Flic2Radio.takeAway(BUTTON);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getColor(R.color.homescreen_feature_icon_button_colour), ((ColorDrawable) bar.getBackground()).getColor());
        Flic2Radio.bringNear(BUTTON, "BG00-C00001", 80);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getColor(R.color.green), ((ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    public void holdingThePairedButtonFor3SecondsRaisesTheAlertAndAShorterPressDoesNot() throws Exception {
        Activity main = openMainScreen(false, true);
        pairFlic2(openIntegrations(main));

        Flic2Radio.press(BUTTON);
        shadowOf(Looper.getMainLooper()).idle();
        // 1.5 s of real time between press and release, plus 2.5 s after, must give no event,
        // since the hold is under 3 s.
        Thread.sleep(1500);
        Flic2Radio.release(BUTTON);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events().isEmpty());

        // This press is never released, so the wait ends once the hold passes 3 s and the alert is
        // sent.
        Flic2Radio.press(BUTTON);
        waitUntil("the alarm event", () -> !events().isEmpty());
        assertEquals(String.valueOf(Storage.TriggerType.Flic2.value), events().get(0).get("type_trigger"));
        assertEquals(Storage.AppState.ALARM, Session.appState);
    }

    @Test
    public void theFlic2PropertiesShowStateAndBatteryAndUnpair() throws Exception {
        RecyclerView rows = openIntegrations(openMainScreen(false, true));
        pairFlic2(rows);
        row(rows, 1).performClick();
        Activity properties = follow(FlicButtonPropertyActivity.class).get();

        assertEquals(properties.getString(R.string.bluetooth_connected_status), text(properties.getWindow().getDecorView(), R.id.textViewButtonConnectionState));
        // The 80% comes from the level pairFlic2 passes to bringNear, and the serial shown in the
        // info dialog is the one passed there too.
        assertEquals("80% battery", text(properties.getWindow().getDecorView(), R.id.textViewBatteryLevel));
        properties.findViewById(R.id.constraintLayoutProductInfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SERIAL: BG00-C00001", text(((DialogFragment) fragment(properties, "BluetoothInfoDialog")).requireDialog().getWindow().getDecorView(), R.id.imeiTextView));
        properties.findViewById(R.id.constraintLayoutHowItWorks).performClick();
        Intent help = nextStarted();
        assertEquals(HowItWorksWebViewActivity_.class.getName(), help.getComponent().getClassName());
        assertEquals(Session.ButtonTypes.flic2.getValue(), help.getIntExtra("ButtonType", -1));

        // Unpair removes the button from the Flic2 manager and finishes the properties screen.
        properties.findViewById(R.id.textViewUnpair).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Flic2Manager.getInstance().getButtons().isEmpty());
        assertTrue(properties.isFinishing());
    }

    @Test
    public void theVsnRowOpensPairingUntilAButtonIsPairedThenItsSettings() throws Exception {
        Activity main = openMainScreen(false, false);
        // With neither Flic type enabled, row 0 is the VSN panic button row, which opens its
        // pairing wizard.
        row(openIntegrations(main), 0).performClick();
        Activity wizard = follow(BluetoothConnectWizardActivity_.class).get();
        VsnRadio.bringNear("C4:BE:84:00:00:07", "V.ALRT", 90);
        ListView found = wizard.findViewById(R.id.listViewDevices);
        waitUntil("the button in the list", () -> found.getCount() == 1);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        acceptTheBluetoothWarning(wizard);

        // Once paired, the home bar icon opens Integrations again, and row 0 now leads to that
        // button's settings.
        main.findViewById(R.id.fragment_home_bluetooth_icon).performClick();
        row(follow(BluetoothSetupActivity.class).get().findViewById(R.id.recyclerView), 0).performClick();
        Activity settings = follow(PanicButtonSettingsActivity_.class).get();
        assertTrue(text(settings.getWindow().getDecorView(), R.id.textViewDeviceName).contains("C4:BE:84:00:00:07"));
        assertEquals(settings.getString(R.string.bluetooth_connected_status), text(settings.getWindow().getDecorView(), R.id.textViewConnectionState));
    }

    @Test
    public void addsATrackerOfOneTypeRefusingABlankFieldThenListsAndDeletesIt() throws Exception {
        RecyclerView rows = openIntegrations(openMainScreen(false, false));
        // With no Flic rows, row 1 is the first tracker type, which adds a FlespiDeviceFragment to
        // the Integrations activity.
        row(rows, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentActivity list = (FragmentActivity) rows.getContext();
        View form = ((Fragment) list.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FlespiDeviceFragment).findFirst().get()).requireView();
        // The form's fields are the EditText children of rootLinearLayout, in layout order; the
        // first two are filled and the third is left blank, so submit must add nothing.
        List<EditText> fields = new ArrayList<>();
        LinearLayout inputs = form.findViewById(R.id.rootLinearLayout);
        for (int i = 0; i < inputs.getChildCount(); i++) {
            if (inputs.getChildAt(i) instanceof EditText) fields.add((EditText) inputs.getChildAt(i));
        }
        fields.get(0).setText("Dad's car");
        fields.get(1).setText("356938035643809");
        form.findViewById(R.id.buttonSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(trackers().isEmpty());

        // Filling the third field lets submit through; the tracker is listed by name, and the
        // server stores the phone under configuration.
        fields.get(2).setText("+447700900123");
        form.findViewById(R.id.buttonSubmit).performClick();
        LinearLayout devices = form.findViewById(R.id.devicesLinearLayout);
        waitUntil("the tracker in the list", () -> devices.getChildCount() == 1);
        assertEquals("Dad's car", text(devices.getChildAt(0), R.id.textViewName));
        assertEquals("+447700900123", ((Map<?, ?>) trackers().get(0).get("configuration")).get("phone"));

        // Delete asks for confirmation, and its positive button removes the tracker from both the
        // list and the server.
        devices.getChildAt(0).findViewById(R.id.imageViewDeleteDevice).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the tracker gone", () -> devices.getChildCount() == 0);
        assertTrue(trackers().isEmpty());
    }

    /** Logs in with the Flic buttons that the settings enable; the main screen. */
    private static Activity openMainScreen(boolean flic, boolean flic2) throws Exception {
        // Set before login so the flags are in the settings the app receives.
        server.settings().addProperty("enable_flic", flic);
        server.settings().addProperty("enable_flic_2", flic2);
        return openMainScreen().get();
    }

    /** Integrations from the drawer; its rows once the tracker types came. */
    private static RecyclerView openIntegrations(Activity main) throws Exception {
        drawerRow(main, R.string.integrations);
        RecyclerView rows = follow(BluetoothSetupActivity.class).get().findViewById(R.id.recyclerView);
        // The rows are returned only after the tracker types arrive, because the row count and
        // positions include them.
        waitUntil("the tracker types", () -> Session.flespiConfig != null);
        return rows;
    }

    /** Taps the Flic 2 row (the second) and pairs a button that is pressed near the phone; the wizard. */
    private static View pairFlic2(RecyclerView rows) {
        // The wizard is a view inside the Integrations activity itself, so pairing happens inline:
        // the button is brought near, held until the connected layout shows, then released.
        row(rows, 1).performClick();
        View wizard = ((Activity) rows.getContext()).findViewById(R.id.flicSetupWizardView);
        Flic2Radio.bringNear(BUTTON, "BG00-C00001", 80);
        Flic2Radio.press(BUTTON);
        waitUntil("the paired button", () -> wizard.findViewById(R.id.linearLayoutButtonConnected).getVisibility() == View.VISIBLE);
        Flic2Radio.release(BUTTON);
        shadowOf(Looper.getMainLooper()).idle();
        return wizard;
    }

    /** The row at this position, as the list binds it. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView rows, int position) {
        // A fresh holder is created and bound on each call instead of taking a laid-out child, so
        // rows can be read and clicked without a layout pass.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rows.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** OK on the warning that a wizard shows once a button is paired; the wizard closes. */
    private static void acceptTheBluetoothWarning(Activity wizard) {
        ((AlertDialog) ((DialogFragment) fragment(wizard, "WARNING_DIALOG_TAG")).requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A closing wizard is finishing, which is what the assertion checks after the looper
        // drains.
        assertTrue(wizard.isFinishing());
    }

    private static Fragment fragment(Activity screen, String tag) {
        // Unlike the alerts test's helper, this returns a fragment even when it is not added.
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static List<Map<String, String>> events() {
        return server.state.findByEmail("jane@example.com").events;
    }

    /**
     * Read afresh on each call, so waits and assertions see trackers added or deleted on the
     * server.
     */
    private static List<Map<String, Object>> trackers() {
        return server.state.findByEmail("jane@example.com").trackers;
    }
}
