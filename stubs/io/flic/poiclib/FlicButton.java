// Stand-in for the Flic 1 library's FlicButton (io.flic.poiclib, not served by any registry): one
// known Flic button. It connects when connect() was asked for and the button is in range (see
// FlicRadio), and hands presses and releases to its listeners on the main thread.
package io.flic.poiclib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlicButton {

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private final FlicManager manager;
    private final String bdAddr;
    private final String serialNumber;
    private final List<FlicButtonListener> listeners = new CopyOnWriteArrayList<>();
    /** Events made while the button had no connection: {isDown, time in ms}. */
    private final List<long[]> queuedEvents = new ArrayList<>();

    private volatile int connectionState = STATE_DISCONNECTED;
    private volatile int batteryLevel;
    private volatile int[] ledSetting;
    private boolean connectWanted;
    private boolean forgotten;
    private boolean ready;

    FlicButton(FlicManager manager, String bdAddr, String serialNumber, int batteryLevel) {
        this.manager = manager;
        this.bdAddr = bdAddr;
        this.serialNumber = serialNumber;
        this.batteryLevel = batteryLevel;
    }

    public String getBdAddr() {
        return bdAddr;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /** Percent, as last reported by the button. */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /** STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED. */
    public int getConnectionState() {
        return connectionState;
    }

    /** Adding the same listener twice keeps one. */
    public void addEventListener(FlicButtonListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Makes listener the only one. */
    public void setEventListener(FlicButtonListener listener) {
        listeners.clear();
        addEventListener(listener);
    }

    /** Asks for a lasting connection: made now if the button is in range, else when it comes. */
    public void connect() {
        if (forgotten || connectWanted) {
            return;
        }
        connectWanted = true;
        connectionState = STATE_CONNECTING;
        manager.post(this::tryToConnect);
    }

    /**
     * Sets the button's light; the four values are kept as given (see FlicRadio.ledSetting). Only
     * a connected button takes it.
     */
    public void setLED(int a, int b, int c, int d) {
        if (connectionState == STATE_CONNECTED) {
            ledSetting = new int[]{a, b, c, d};
        }
    }

    public void turnOffLED() {
        ledSetting = null;
    }

    int[] ledSetting() {
        return ledSetting;
    }

    // ---- driven by FlicManager and FlicRadio on the main thread ----

    /** Pairing has just connected and verified the button. */
    void pairedAndConnected() {
        connectWanted = true;
        ready = true;
        connectionState = STATE_CONNECTED;
    }

    void tryToConnect() {
        if (!connectWanted || forgotten || connectionState == STATE_CONNECTED) {
            return;
        }
        FlicRadio.Nearby nearby = FlicRadio.find(bdAddr);
        if (nearby == null || !manager.isBluetoothOn()) {
            return;
        }
        connectionState = STATE_CONNECTED;
        ready = false;
        batteryLevel = nearby.batteryPercent;
        for (FlicButtonListener l : listeners) {
            l.onConnect(this);
        }
        manager.post(() -> {
            if (connectionState != STATE_CONNECTED || ready) {
                return;
            }
            ready = true;
            for (FlicButtonListener l : listeners) {
                l.onReady(this);
            }
            deliverQueued();
        });
    }

    void upOrDown(boolean isDown, long time) {
        if (connectionState == STATE_CONNECTED && ready) {
            for (FlicButtonListener l : listeners) {
                l.onButtonUpOrDown(this, false, 0, !isDown, isDown);
            }
        } else if (connectWanted && !forgotten) {
            queuedEvents.add(new long[]{isDown ? 1 : 0, time});
            tryToConnect();
        }
    }

    private void deliverQueued() {
        List<long[]> events = new ArrayList<>(queuedEvents);
        queuedEvents.clear();
        long now = System.currentTimeMillis();
        for (long[] e : events) {
            boolean isDown = e[0] == 1;
            int timeDiff = (int) ((now - e[1]) / 1000);
            for (FlicButtonListener l : listeners) {
                l.onButtonUpOrDown(this, true, timeDiff, !isDown, isDown);
            }
        }
    }

    /** The button left radio range. */
    void lost() {
        boolean wasConnected = connectionState == STATE_CONNECTED;
        boolean willReconnect = connectWanted && !forgotten;
        connectionState = willReconnect ? STATE_CONNECTING : STATE_DISCONNECTED;
        ready = false;
        ledSetting = null;
        if (wasConnected) {
            for (FlicButtonListener l : listeners) {
                l.onDisconnect(this, 0, willReconnect);
            }
        }
    }

    void forget() {
        forgotten = true;
        connectWanted = false;
        queuedEvents.clear();
        lost();
    }
}
