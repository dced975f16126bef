package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.mm.neopanicguard.neopg.R;

/**
 * A message with a single OK button. The message is kept in the arguments, so the dialog shows
 * the same text when the framework recreates it.
 */
public class ShowErrorFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    public static ShowErrorFragment newInstance(String message) {
        ShowErrorFragment fragment = new ShowErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments() != null ? getArguments().getString(ARG_MESSAGE) : null;
        return new AlertDialog.Builder(requireActivity())
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> dismiss())
                .create();
    }
}
