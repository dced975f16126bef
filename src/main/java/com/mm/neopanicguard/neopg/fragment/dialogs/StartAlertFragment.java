package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.mm.neopanicguard.neopg.R;

/**
 * Asks whether to raise an alert, after the user said they are not safe at the end of a journey.
 * The host activity gets the answer: startAlert(true) raises the alert, startAlert(false) goes
 * back home. Back and outside taps are ignored, so one of the two always runs.
 */
public class StartAlertFragment extends DialogFragment {

    public interface OnUserAnswer {
        void startAlert(boolean isAlarm);
    }

    public static StartAlertFragment newInstance() {
        return new StartAlertFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.start_alert_prompt)
                .setPositiveButton(R.string.yes, (d, which) -> answer(true))
                .setNegativeButton(R.string.no, (d, which) -> answer(false))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void answer(boolean isAlarm) {
        if (getActivity() instanceof OnUserAnswer) {
            ((OnUserAnswer) getActivity()).startAlert(isAlarm);
        }
        dismissAllowingStateLoss();
    }
}
