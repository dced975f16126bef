package com.mm.neopanicguard.neopg.registration.fragment;

/**
 * Told when an input field of a registration step loses the focus, so the step can check what was
 * typed there.
 */
public interface FocusLostListener {
    void onFocusLost();
}
