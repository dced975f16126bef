package com.mm.neopanicguard.neopg.flic

/**
 * Told whenever a tracked Flic or Flic 2 button connects, becomes ready, disconnects or fails to
 * connect. FlicManagerPG and Flic2ManagerPG each hold one.
 */
interface ConnectionListener {
    fun onConnectionStateChange()
}
