/*
 * Dialog fragment for picking one phone number from a list. newInstance stores the list in the
 * arguments bundle, and onCreateDialog reads it back into the dialog's rows. A tap hands the
 * matching string to the host activity.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.mm.neopanicguard.neopg.R;

import java.util.ArrayList;

/**
 * Lets the user pick one of several phone numbers. The chosen number goes to the host activity's
 * OnPhoneChooseListener; cancelling reports nothing.
 */
public class ChosePhoneFragment extends DialogFragment {

    private static final String ARG_PHONES = "phones";

    public interface OnPhoneChooseListener {
        void onPhoneChoose(String phone);
    }

    public static ChosePhoneFragment newInstance(ArrayList<String> phones) {
        ChosePhoneFragment fragment = new ChosePhoneFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PHONES, phones);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If the arguments or the list are missing, the array is empty, so the dialog shows no
        // rows but still offers Cancel.
        ArrayList<String> phones = getArguments() != null ? getArguments().getStringArrayList(ARG_PHONES) : null;
        // The click handler captures this same array, so the tapped index maps to the shown text:
        // with ["111", "222"], tapping the second row gives which = 1 and "222".
        final String[] items = phones != null ? phones.toArray(new String[0]) : new String[0];
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.choose_phone)
                .setItems(items, (dialog, which) -> {
                    // The host is looked up at tap time rather than stored, so an activity
                    // recreated meanwhile still gets the choice. A host that is not a listener
                    // gets nothing.
                    if (getActivity() instanceof OnPhoneChooseListener) {
                        ((OnPhoneChooseListener) getActivity()).onPhoneChoose(items[which]);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
