// Stand-in for flic2lib-android's Flic2ScanCallback (not served by any registry). As in the
// library, an interface; the manager calls it on its handler's thread.
package io.flic.flic2libandroid;

public interface Flic2ScanCallback {

    int RESULT_SUCCESS = 0;
    /** startScan was called while a scan was running. */
    int RESULT_FAILED_ALREADY_RUNNING = 1;
    /** Bluetooth is switched off. */
    int RESULT_FAILED_BLUETOOTH_OFF = 2;

    /** A pressed button that is already paired with this phone was seen. */
    void onDiscoveredAlreadyPairedButton(Flic2Button button);

    /** A pressed, unpaired button was seen; pairing with it begins. */
    void onDiscovered(String bdAddr);

    /** The radio connection to the discovered button is up; pairing goes on. */
    void onConnected();

    /** The scan has ended: result is RESULT_SUCCESS with the new button, or a failure code. */
    void onComplete(int result, int subCode, Flic2Button button);
}
