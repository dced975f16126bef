// Stand-in for the Flic 1 library's FlicButtonAdapter (io.flic.poiclib, not served by any
// registry): a FlicButtonListener whose methods do nothing until overridden.
package io.flic.poiclib;

public class FlicButtonAdapter implements FlicButtonListener {

    @Override
    public void onConnect(FlicButton button) {
    }

    @Override
    public void onReady(FlicButton button) {
    }

    @Override
    public void onDisconnect(FlicButton button, int flicError, boolean willReconnect) {
    }

    @Override
    public void onConnectionFailed(FlicButton button, int status) {
    }

    @Override
    public void onButtonUpOrDown(FlicButton button, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown) {
    }
}
