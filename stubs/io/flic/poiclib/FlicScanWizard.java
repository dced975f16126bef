// Stand-in for the Flic 1 library's FlicScanWizard (io.flic.poiclib, not served by any registry):
// pairs the first unpaired Flic button that is pressed while it runs (see FlicRadio). Callbacks
// run on the main thread.
package io.flic.poiclib;

public final class FlicScanWizard {

    /** Failure code: Bluetooth is switched off. */
    public static final int ERROR_BLUETOOTH_OFF = 1;

    /** What the wizard reports while it runs. */
    public abstract static class Callback {
        /** A pressed button was seen. A private button must be held 7 s to become public. */
        public abstract void onDiscovered(FlicScanWizard wizard, String bdAddr, int rssi, boolean isPrivateMode, int revision);

        /** The radio connection to it is up; verification goes on. */
        public abstract void onBLEConnected(FlicScanWizard wizard, String bdAddr);

        /** The button is verified and now known to the manager. */
        public abstract void onCompleted(FlicScanWizard wizard, FlicButton button);

        public abstract void onFailed(FlicScanWizard wizard, int flicScanWizardErrorCode);
    }

    private final FlicManager manager;
    private Callback callback;

    FlicScanWizard(FlicManager manager) {
        this.manager = manager;
    }

    /** Starts looking; a wizard already running starts over with the new callback. */
    public void start(Callback callback) {
        manager.post(() -> {
            if (!manager.isBluetoothOn()) {
                this.callback = null;
                callback.onFailed(this, ERROR_BLUETOOTH_OFF);
                return;
            }
            this.callback = callback;
            for (FlicRadio.Nearby nearby : FlicRadio.advertising()) {
                advertising(nearby);
            }
        });
    }

    /** Stops; a pairing under way is dropped and no further callback comes. */
    public void cancel() {
        manager.post(() -> callback = null);
    }

    /** A pressed button without a connection advertises. */
    void advertising(FlicRadio.Nearby nearby) {
        final Callback cb = callback;
        if (cb == null || manager.find(nearby.bdAddr) != null) {
            return;
        }
        cb.onDiscovered(this, nearby.bdAddr, nearby.rssi, false, 2);
        manager.post(() -> {
            if (callback != cb || FlicRadio.find(nearby.bdAddr) == null) {
                return;
            }
            cb.onBLEConnected(this, nearby.bdAddr);
            manager.post(() -> {
                if (callback != cb || FlicRadio.find(nearby.bdAddr) == null) {
                    return;
                }
                callback = null;
                FlicButton button = manager.addPaired(nearby);
                cb.onCompleted(this, button);
            });
        });
    }
}
