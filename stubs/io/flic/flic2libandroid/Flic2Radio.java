// Not part of flic2lib: the stand-in's driving hook. It plays the physical Flic 2 buttons near the
// phone, so that a run or a test can make a button come in range, be pressed (which also makes an
// unconnected button advertise, so a running scan finds it) and released, and go away.
package io.flic.flic2libandroid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Flic2Radio {

    /** A physical button in radio range. */
    static final class Nearby {
        final String bdAddr;
        final String serialNumber;
        final int batteryPercent;
        boolean down;

        Nearby(String bdAddr, String serialNumber, int batteryPercent) {
            this.bdAddr = bdAddr;
            this.serialNumber = serialNumber;
            this.batteryPercent = batteryPercent;
        }
    }

    private static final Map<String, Nearby> nearby = new LinkedHashMap<>();

    private Flic2Radio() {
    }

    /** A button comes in range (or its battery level changes); a paired one reconnects. */
    public static void bringNear(String bdAddr, String serialNumber, int batteryPercent) {
        Nearby n = new Nearby(bdAddr, serialNumber, batteryPercent);
        synchronized (nearby) {
            nearby.put(bdAddr, n);
        }
        withManager(m -> {
            Flic2Button b = m.find(bdAddr);
            if (b != null) {
                b.tryToConnect();
            }
        });
    }

    /** The button is pressed down. */
    public static void press(String bdAddr) {
        upOrDown(bdAddr, true);
    }

    /** The button is released. */
    public static void release(String bdAddr) {
        upOrDown(bdAddr, false);
    }

    /** The button leaves radio range. */
    public static void takeAway(String bdAddr) {
        synchronized (nearby) {
            nearby.remove(bdAddr);
        }
        withManager(m -> {
            Flic2Button b = m.find(bdAddr);
            if (b != null) {
                b.lost();
            }
        });
    }

    /** No button is near any more (between tests). */
    public static void reset() {
        synchronized (nearby) {
            nearby.clear();
        }
    }

    private static void upOrDown(String bdAddr, boolean isDown) {
        Nearby n = find(bdAddr);
        if (n == null) {
            throw new IllegalStateException("No Flic 2 button " + bdAddr + " is near; call bringNear first");
        }
        if (n.down == isDown) {
            return;
        }
        n.down = isDown;
        long timestamp = System.currentTimeMillis();
        withManager(m -> {
            Flic2Button b = m.find(bdAddr);
            if (b != null && b.getConnectionState() == Flic2Button.CONNECTION_STATE_CONNECTED_READY) {
                b.upOrDown(isDown, timestamp);
            } else if (isDown) {
                if (b != null) {
                    b.upOrDown(true, timestamp);
                }
                m.advertising(n);
            } else if (b != null) {
                b.upOrDown(false, timestamp);
            }
        });
    }

    static Nearby find(String bdAddr) {
        synchronized (nearby) {
            return nearby.get(bdAddr);
        }
    }

    /** Buttons being held down: they advertise while they have no connection. */
    static List<Nearby> advertising() {
        List<Nearby> result = new ArrayList<>();
        synchronized (nearby) {
            for (Nearby n : nearby.values()) {
                if (n.down) {
                    result.add(n);
                }
            }
        }
        return result;
    }

    private interface ManagerTask {
        void run(Flic2Manager manager);
    }

    private static void withManager(ManagerTask task) {
        Flic2Manager m;
        try {
            m = Flic2Manager.getInstance();
        } catch (IllegalStateException e) {
            return;
        }
        m.post(() -> task.run(m));
    }
}
