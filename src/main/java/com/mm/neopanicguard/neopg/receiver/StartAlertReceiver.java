/*
 * Starts an alert when its broadcast arrives, choosing the response from the test countdown and
 * the shared Session state. While TestAlertCommence reports time left, it only marks a test alarm
 * and starts it. Otherwise it sends an SOS over inReach when enabled, then moves a tracking or
 * test state into a full alarm with the current profile's response.
 */
package com.mm.neopanicguard.neopg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.delorme.inreachapp.service.InReachManagerPG;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.util.TestAlertCommence;
import com.mm.neopanicguard.neopg.util.Utils;
import com.vsnmobil.vsnconnect.service.BluetoothLeService;

public class StartAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A value greater than zero means the test countdown is still running.
        long timeDiff = TestAlertCommence.getInstance().getCommencePeriodLeft(context);

        if (timeDiff > 0) {

            Session.appState = Storage.AppState.TEST_ALARM;
            Utils.startAlarm(context, true);
        } else {
            if(Session.getInstance().getInReachEnabled())
            {
                // Sent whatever the current app state is, before the state checks below.
                InReachManagerPG.INSTANCE.sendSos();
            }
            if (Session.appState == Storage.AppState.TRACK

                    || Session.appState == Storage.AppState.TEST_ALARM) {
                // State becomes ALARM before the profile response starts; any other profile gets
                // the state but no response. The alert screen sends the alarm event with the
                // sender's "trigger" extra; without one (the slider) it is PressAndHold.
                Session.appState = Storage.AppState.ALARM;
                Storage.TriggerType type = Storage.TriggerType.getByValue(intent.getIntExtra("trigger", 0));
                if (Session.PROFILE_CURRENT.equals("deterrent"))
                    Utils.startDeterrent(context, type, false);
                if (Session.PROFILE_CURRENT.equals("personal") || Session.PROFILE_CURRENT.equals("stealth"))
                    Utils.startPersonalStealth(context, type, false);
            } else if (Session.appState == Storage.AppState.ALARM) {
                // An alarm already running is restarted only when no Bluetooth LE device is
                // paired; other states get nothing beyond the SOS.
                if (!BluetoothLeService.isPaired(context))
                    Utils.startAlarm(context, false);
            }
        }
    }

}
