// Stand-in for the Lokalise SDK (not served by any registry): the listener of a translation update.
package com.lokalise.sdk;

public interface LokaliseCallback {

    void onUpdated(long oldBundleId, long newBundleId);

    void onUpdateFailed(LokaliseUpdateError error);

    void onUpdateNotNeeded();
}
