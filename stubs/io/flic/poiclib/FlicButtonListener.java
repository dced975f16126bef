// Stand-in for the Flic 1 library's FlicButtonListener (io.flic.poiclib, not served by any
// registry): what a FlicButton tells its listeners, on the main thread.
package io.flic.poiclib;

public interface FlicButtonListener {

    /** The radio connection is up. */
    void onConnect(FlicButton button);

    /** The connection is verified; events follow. */
    void onReady(FlicButton button);

    /** The connection ended; willReconnect: the button reconnects when it can. */
    void onDisconnect(FlicButton button, int flicError, boolean willReconnect);

    void onConnectionFailed(FlicButton button, int status);

    /**
     * The button went down or up. wasQueued: it happened while the button was not connected;
     * timeDiff: seconds since it happened (0 for a live event).
     */
    void onButtonUpOrDown(FlicButton button, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown);
}
