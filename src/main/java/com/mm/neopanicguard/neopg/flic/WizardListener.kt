package com.mm.neopanicguard.neopg.flic

/**
 * Receives the progress of a button pairing wizard (FlicManagerPG.startWizard,
 * Flic2ManagerPG.startWizard).
 */
interface WizardListener {
    /** A human readable step of the pairing, e.g. "Found a button. Now connecting...". */
    fun updateStatus(status: String)

    /** The button is paired and tracked by the manager. */
    fun onSuccess()

    /** Pairing failed; code is the library's error or result code. */
    fun onError(code: Int)
}
