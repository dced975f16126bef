// Stand-in for Play Core (com.google.android.play:core): what the Play Store says about an update of
// the app: whether there is one and which update flows it allows.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {

    private final int updateAvailability;
    private final boolean immediateAllowed;
    private final boolean flexibleAllowed;

    AppUpdateInfo(int updateAvailability, boolean immediateAllowed, boolean flexibleAllowed) {
        this.updateAvailability = updateAvailability;
        this.immediateAllowed = immediateAllowed;
        this.flexibleAllowed = flexibleAllowed;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        switch (appUpdateType) {
            case com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE:
                return immediateAllowed;
            case com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE:
                return flexibleAllowed;
            default:
                return false;
        }
    }
}
