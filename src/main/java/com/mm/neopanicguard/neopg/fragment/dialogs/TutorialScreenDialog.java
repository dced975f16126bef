package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.mm.neopanicguard.neopg.objects.TutorialEntity;

/**
 * One screen of the dialog tutorial (TutorialHelper): the entity's title and text, and up to two
 * buttons labelled from the entity. The buttons run the listeners set by the caller and do not
 * close the dialog themselves. With a focus view the dialog sits just below that view, so it
 * points at it; otherwise it is centred.
 */
public class TutorialScreenDialog extends DialogFragment {

    private static final String ARG_ENTITY = "entity";

    private View.OnClickListener onPrimaryClickListener;
    private View.OnClickListener onSecondaryClickListener;
    private View focusView;

    public static TutorialScreenDialog newInstance(TutorialEntity entity) {
        TutorialScreenDialog dialog = new TutorialScreenDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ENTITY, entity);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnPrimaryClickListener(View.OnClickListener listener) {
        onPrimaryClickListener = listener;
    }

    public void setOnSecondaryClickListener(View.OnClickListener listener) {
        onSecondaryClickListener = listener;
    }

    public void setFocusView(View view) {
        focusView = view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TutorialEntity entity = (TutorialEntity) requireArguments().getSerializable(ARG_ENTITY);
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (entity != null) {
            builder.setTitle(entity.title).setMessage(entity.text);
            if (!TextUtils.isEmpty(entity.primaryButton)) {
                builder.setPositiveButton(entity.primaryButton, null);
            }
            if (!TextUtils.isEmpty(entity.secondaryButton)) {
                builder.setNegativeButton(entity.secondaryButton, null);
            }
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }
        // Set here, after the dialog is shown, so a tap runs only the caller's listener and the
        // dialog stays open until the caller dismisses it. A dialog restored after a recreate has
        // no listeners: its buttons keep the default, which closes it.
        Button primary = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (primary != null && onPrimaryClickListener != null) {
            primary.setOnClickListener(onPrimaryClickListener);
        }
        Button secondary = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (secondary != null && onSecondaryClickListener != null) {
            secondary.setOnClickListener(onSecondaryClickListener);
        }
        Window window = dialog.getWindow();
        if (focusView != null && window != null) {
            int[] location = new int[2];
            focusView.getLocationOnScreen(location);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.y = location[1] + focusView.getHeight();
            window.setAttributes(params);
        }
    }
}
