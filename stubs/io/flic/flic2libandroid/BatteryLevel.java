// Stand-in for flic2lib-android's battery reading (not served by any registry): the level the
// button last reported.
package io.flic.flic2libandroid;

public final class BatteryLevel {

    private final int estimatedPercentage;

    BatteryLevel(int estimatedPercentage) {
        this.estimatedPercentage = estimatedPercentage;
    }

    /** 0..100. */
    public int getEstimatedPercentage() {
        return estimatedPercentage;
    }
}
