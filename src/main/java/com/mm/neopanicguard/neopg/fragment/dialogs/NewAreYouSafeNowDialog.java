package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.mm.neopanicguard.neopg.R;

/**
 * Asks "are you safe?" before an alert, meeting or journey is closed or the user logs out. The
 * mode given to newInstance comes back unchanged in onUserAnswer, so the host knows what the
 * question was about (0 close alert, 1 cancel meeting, 2 cancel journey, 3 log out, 6 cancel
 * journey and meeting, 21 journey destination reached).
 * <p>
 * The answer goes to onUserAnswerListener, or to the host activity when no listener is set (the
 * listener is not kept when the framework recreates the dialog). Back and outside taps are
 * ignored, so the user has to answer.
 */
public class NewAreYouSafeNowDialog extends DialogFragment {

    private static final String ARG_MODE = "mode";

    public interface OnUserAnswerListener {
        void onUserAnswer(boolean safe, int mode);
    }

    private OnUserAnswerListener onUserAnswerListener;

    public static NewAreYouSafeNowDialog newInstance(int mode) {
        NewAreYouSafeNowDialog dialog = new NewAreYouSafeNowDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        dialog.setArguments(args);
        return dialog;
    }

    public OnUserAnswerListener getOnUserAnswerListener() {
        return onUserAnswerListener;
    }

    public void setOnUserAnswerListener(OnUserAnswerListener onUserAnswerListener) {
        this.onUserAnswerListener = onUserAnswerListener;
    }

    public int getMode() {
        return getArguments() != null ? getArguments().getInt(ARG_MODE, 0) : 0;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.are_you_safe_title)
                .setMessage(getMode() == 21 ? R.string.are_you_safe_arrived : R.string.are_you_safe_message)
                .setPositiveButton(R.string.i_am_safe, (d, which) -> answer(true))
                .setNegativeButton(R.string.i_am_not_safe, (d, which) -> answer(false))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void answer(boolean safe) {
        OnUserAnswerListener listener = onUserAnswerListener;
        if (listener == null && getActivity() instanceof OnUserAnswerListener) {
            listener = (OnUserAnswerListener) getActivity();
        }
        int mode = getMode();
        dismissAllowingStateLoss();
        if (listener != null) {
            listener.onUserAnswer(safe, mode);
        }
    }
}
