// Stand-in for flic2lib-android's Flic2ButtonListener (not served by any registry): a class whose
// methods do nothing until overridden. Flic2Button calls them on the manager's handler thread.
package io.flic.flic2libandroid;

public class Flic2ButtonListener {

    /** The radio connection is up; the button is not ready for events yet. */
    public void onConnect(Flic2Button button) {
    }

    /** The connection is verified; events follow. timestamp is the phone's clock in ms. */
    public void onReady(Flic2Button button, long timestamp) {
    }

    public void onDisconnect(Flic2Button button) {
    }

    public void onFailure(Flic2Button button, int errorCode, int subCode) {
    }

    /**
     * The button went down or up. wasQueued: it happened while the button was not connected and
     * is delivered on reconnection; lastQueued: the last of such queued events.
     */
    public void onButtonUpOrDown(Flic2Button button, boolean wasQueued, boolean lastQueued,
                                 long timestamp, boolean isUp, boolean isDown) {
    }
}
