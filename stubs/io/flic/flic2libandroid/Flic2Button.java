// Stand-in for flic2lib-android's Flic2Button (not served by any registry): one paired Flic 2
// button. It connects when connect() was asked for and the button is in range (see Flic2Radio),
// reconnects by itself after it comes back, and hands presses and releases to its listeners.
package io.flic.flic2libandroid;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Flic2Button {

    public static final int CONNECTION_STATE_DISCONNECTED = 0;
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED_STARTING = 2;
    public static final int CONNECTION_STATE_CONNECTED_READY = 3;

    private final Flic2Manager manager;
    private final String bdAddr;
    private final String serialNumber;
    private final List<Flic2ButtonListener> listeners = new CopyOnWriteArrayList<>();
    /** Presses made while the button was away or connecting: {isDown, timestamp}. */
    private final List<long[]> queuedEvents = new ArrayList<>();

    private volatile int connectionState = CONNECTION_STATE_DISCONNECTED;
    private volatile BatteryLevel lastKnownBatteryLevel;
    private boolean connectWanted;
    private boolean forgotten;

    Flic2Button(Flic2Manager manager, String bdAddr, String serialNumber, BatteryLevel batteryLevel) {
        this.manager = manager;
        this.bdAddr = bdAddr;
        this.serialNumber = serialNumber;
        this.lastKnownBatteryLevel = batteryLevel;
    }

    public String getBdAddr() {
        return bdAddr;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /** One of the CONNECTION_STATE_ values. */
    public int getConnectionState() {
        return connectionState;
    }

    /** The level read at the last connection, or null if the button never reported one. */
    public BatteryLevel getLastKnownBatteryLevel() {
        return lastKnownBatteryLevel;
    }

    /** Adding the same listener twice keeps one. */
    public void addListener(Flic2ButtonListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Asks for a connection that lasts until the button is forgotten: made now if the button is in
     * range, otherwise as soon as it comes in range.
     */
    public void connect() {
        if (forgotten || connectWanted) {
            return;
        }
        connectWanted = true;
        connectionState = CONNECTION_STATE_CONNECTING;
        manager.post(this::tryToConnect);
    }

    // ---- driven by Flic2Manager on its handler thread ----

    /** Pairing has just connected and verified the button. */
    void pairedAndReady(int batteryPercent) {
        connectWanted = true;
        connectionState = CONNECTION_STATE_CONNECTED_READY;
        lastKnownBatteryLevel = new BatteryLevel(batteryPercent);
    }

    /** Connects if a connection is wanted, the radio is on and the button is in range. */
    void tryToConnect() {
        if (!connectWanted || forgotten || connectionState >= CONNECTION_STATE_CONNECTED_STARTING) {
            return;
        }
        Flic2Radio.Nearby nearby = Flic2Radio.find(bdAddr);
        if (nearby == null || !manager.isBluetoothOn()) {
            return;
        }
        connectionState = CONNECTION_STATE_CONNECTED_STARTING;
        for (Flic2ButtonListener l : listeners) {
            l.onConnect(this);
        }
        manager.post(() -> {
            if (connectionState != CONNECTION_STATE_CONNECTED_STARTING || Flic2Radio.find(bdAddr) == null) {
                return;
            }
            connectionState = CONNECTION_STATE_CONNECTED_READY;
            lastKnownBatteryLevel = new BatteryLevel(nearby.batteryPercent);
            for (Flic2ButtonListener l : listeners) {
                l.onReady(this, System.currentTimeMillis());
            }
            deliverQueued();
        });
    }

    /** The physical button went down or up. */
    void upOrDown(boolean isDown, long timestamp) {
        if (connectionState == CONNECTION_STATE_CONNECTED_READY) {
            for (Flic2ButtonListener l : listeners) {
                l.onButtonUpOrDown(this, false, false, timestamp, !isDown, isDown);
            }
        } else if (connectWanted && !forgotten) {
            // The button keeps the event and sends it once the connection is ready.
            queuedEvents.add(new long[]{isDown ? 1 : 0, timestamp});
            tryToConnect();
        }
    }

    private void deliverQueued() {
        List<long[]> events = new ArrayList<>(queuedEvents);
        queuedEvents.clear();
        for (int i = 0; i < events.size(); i++) {
            boolean isDown = events.get(i)[0] == 1;
            boolean last = i == events.size() - 1;
            for (Flic2ButtonListener l : listeners) {
                l.onButtonUpOrDown(this, true, last, events.get(i)[1], !isDown, isDown);
            }
        }
    }

    /** The button left radio range (or the radio went off). */
    void lost() {
        boolean wasUp = connectionState >= CONNECTION_STATE_CONNECTED_STARTING;
        connectionState = connectWanted && !forgotten ? CONNECTION_STATE_CONNECTING : CONNECTION_STATE_DISCONNECTED;
        if (wasUp) {
            for (Flic2ButtonListener l : listeners) {
                l.onDisconnect(this);
            }
        }
    }

    /** Unpaired: disconnects and never connects again. */
    void forget() {
        forgotten = true;
        connectWanted = false;
        queuedEvents.clear();
        lost();
    }
}
