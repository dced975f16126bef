/*
 * The dialog is built fresh in onCreateDialog from the current time; the date the user picks goes
 * to the listener through onDateSet, and every closing goes to it through onDismiss. Cancelling
 * reaches only onDismiss.
 */
package com.mm.neopanicguard.neopg.registration.fragment.userdata;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.mm.neopanicguard.neopg.registration.interfaces.OnDateSetListener;

import java.util.Calendar;

/**
 * The date of birth dialog of the registration forms. It opens on today and allows no date after
 * it; the chosen date and the closing go to the listener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Not saved with the fragment, so after the fragment is recreated it stays null until
     * setListener is called again, and callbacks are skipped.
     */
    private OnDateSetListener listener;

    public void setListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        // Calendar's month is 0-based, as DatePickerDialog expects, and onDateSet passes the month
        // 0-based in the same way.
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), this,
                today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // The limit is the current instant, including the time of day, so today itself can still
        // be picked.
        dialog.getDatePicker().setMaxDate(today.getTimeInMillis());
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (listener != null) {
            listener.onDateSet(view, year, month, dayOfMonth);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // DialogFragment finishes its own dismissal before the listener is told.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
