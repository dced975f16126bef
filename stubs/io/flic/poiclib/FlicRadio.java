// Not part of the Flic 1 library: the stand-in's driving hook. It plays the physical Flic buttons
// near the phone, so that a run or a test can make a button come in range, be pressed (which also
// makes an unconnected button advertise, so a running scan wizard finds it) and released, and go
// away.
package io.flic.poiclib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlicRadio {

    /** A physical button in radio range. */
    static final class Nearby {
        final String bdAddr;
        final String serialNumber;
        final int batteryPercent;
        final int rssi = -60;
        boolean down;

        Nearby(String bdAddr, String serialNumber, int batteryPercent) {
            this.bdAddr = bdAddr;
            this.serialNumber = serialNumber;
            this.batteryPercent = batteryPercent;
        }
    }

    private static final Map<String, Nearby> nearby = new LinkedHashMap<>();

    private FlicRadio() {
    }

    /** A button comes in range (or its battery level changes); a known one reconnects. */
    public static void bringNear(String bdAddr, String serialNumber, int batteryPercent) {
        synchronized (nearby) {
            nearby.put(bdAddr, new Nearby(bdAddr, serialNumber, batteryPercent));
        }
        withManager(m -> {
            FlicButton b = m.find(bdAddr);
            if (b != null) {
                b.tryToConnect();
            }
        });
    }

    public static void press(String bdAddr) {
        upOrDown(bdAddr, true);
    }

    public static void release(String bdAddr) {
        upOrDown(bdAddr, false);
    }

    /** The button leaves radio range. */
    public static void takeAway(String bdAddr) {
        synchronized (nearby) {
            nearby.remove(bdAddr);
        }
        withManager(m -> {
            FlicButton b = m.find(bdAddr);
            if (b != null) {
                b.lost();
            }
        });
    }

    /** The light setting the app last gave the button, or null when it is off or unknown. */
    public static int[] ledSetting(String bdAddr) {
        try {
            FlicButton b = FlicManager.getManager().find(bdAddr);
            return b == null ? null : b.ledSetting();
        } catch (IllegalStateException e) {
            return null;
        }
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
            throw new IllegalStateException("No Flic button " + bdAddr + " is near; call bringNear first");
        }
        if (n.down == isDown) {
            return;
        }
        n.down = isDown;
        long time = System.currentTimeMillis();
        withManager(m -> {
            FlicButton b = m.find(bdAddr);
            if (b != null) {
                b.upOrDown(isDown, time);
            } else if (isDown) {
                m.getScanWizard().advertising(n);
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
        void run(FlicManager manager);
    }

    private static void withManager(ManagerTask task) {
        FlicManager m;
        try {
            m = FlicManager.getManager();
        } catch (IllegalStateException e) {
            return;
        }
        m.post(() -> task.run(m));
    }
}
