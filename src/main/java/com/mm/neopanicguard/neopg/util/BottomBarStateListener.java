package com.mm.neopanicguard.neopg.util;

/**
 * Told when the main screen's bottom bar is shown (active) or hidden, so the screen above can move
 * its own controls.
 */
public interface BottomBarStateListener {
    void onStateChanged(boolean isActive);
}
