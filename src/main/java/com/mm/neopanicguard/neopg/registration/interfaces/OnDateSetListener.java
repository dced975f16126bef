package com.mm.neopanicguard.neopg.registration.interfaces;

import android.widget.DatePicker;

/**
 * Hears the date picker dialog of a registration field: the date chosen (month 0-based, as in
 * Calendar), or the dialog closing.
 */
public interface OnDateSetListener {

    void onDateSet(DatePicker view, int year, int month, int dayOfMonth);

    /** The dialog closed, with or without a date. */
    void onDismiss();
}
