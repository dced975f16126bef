package com.mm.neopanicguard.neopg.fragment.dialogs;

/**
 * Host of SetPasswordDialog: receives the new password once both fields match.
 */
public interface SetPasswordListener {

    void onPasswordSet(String password);
}
