package com.mm.neopanicguard.neopg.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gesture listener that reports a double tap to a click listener, for screens where a single tap
 * must not act (the stealth alert screen is cancelled by a double tap anywhere). The listener gets
 * a null view, since a GestureDetector does not know which view was touched.
 */
public class DoubleTapGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private final View.OnClickListener onDoubleTapListener;

    public DoubleTapGestureDetector(View.OnClickListener onDoubleTapListener) {
        this.onDoubleTapListener = onDoubleTapListener;
    }

    /**
     * Claims the down event; otherwise the detector gets no further events of the gesture and never
     * sees the second tap.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (onDoubleTapListener != null) {
            onDoubleTapListener.onClick(null);
        }
        return true;
    }
}
