/*
 * Shared base for the registration-step fragments. On attach it takes the host as the navigation
 * listener that subclasses call to move between steps. It also offers helpers to focus a field
 * with the soft keyboard shown, to hide the keyboard, and to show a coloured validation message.
 * After 1.5 seconds the message fades out, its text is cleared and its alpha is set back to 1.
 * Subclass click handlers need onAttach to have run first.
 */
package com.mm.neopanicguard.neopg.registration.fragment;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.registration.interfaces.OnFragmentToggle;

public class BaseRegistryFragment extends Fragment {

    /**
     * The subclasses send their step changes (next, skip, jump to another step) through this
     * callback instead of calling the activity directly.
     */
    public OnFragmentToggle nextFragmentListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is set only when the host is an OnFragmentToggle (RegistryActivity). Under any other host it
        // stays null, and subclass click handlers that call it would throw.
        if (context instanceof OnFragmentToggle) {
            nextFragmentListener = (OnFragmentToggle) context;
        }
    }

    /**
     * Focus is taken before the keyboard is requested, so the soft input opens for this field.
     */
    public void requestFocusTo(EditText editText) {

        editText.requestFocus();
        showKeyboard(editText);
    }

    /**
     * toggleSoftInput with SHOW_FORCED keeps the keyboard up until it is hidden explicitly. As a
     * toggle, a call while the keyboard is open can close it instead. Nothing happens when the
     * fragment has no activity.
     */
    private void showKeyboard(EditText editText) {

        if (getActivity() != null) {

            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager == null) {
                return;
            }
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * The view only supplies a window token, so any view attached to the same window works.
     */
    public void hideKeyboard(View view) {

        if (getActivity() != null) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm == null) {
                return;
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Resolves the resource to text and delegates, so both overloads share the colour choice and
     * the fade.
     */
    public void setValidationHint(TextView validationLabel, @StringRes int message, boolean isSuccess)
    {
        String stringMessage = getString(message);
        setValidationHint(validationLabel, stringMessage, isSuccess);
    }

    public void setValidationHint(TextView validationLabel, String message, boolean isSuccess)
    {
        // A success hint uses the selected-button colour and a failure hint uses red.
        @ColorRes int colorResource = isSuccess ? R.color.man_down_selected_button_colour : R.color.red_alert;
        @ColorInt int colour = ContextCompat.getColor(validationLabel.getContext(), colorResource);
        validationLabel.setTextColor(colour);
        validationLabel.setText(message);
        addAnimation(validationLabel);
    }

    /**
     * The fade is posted on the label's own queue 1500 ms after the text is set, so it runs on the
     * UI thread. Each call posts its own fade, and earlier posts are not removed.
     */
    private void addAnimation(TextView tvValidationHint) {
        tvValidationHint.postDelayed(() -> tvValidationHint.animate()
                .alpha(0)
                .setListener(
                        new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                tvValidationHint.setAlpha(1);
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // The animator leaves alpha at 0, so alpha is reset together with
                                // clearing the text. The next hint then appears at full opacity.
                                tvValidationHint.setAlpha(1);
                                tvValidationHint.setText("");
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                                tvValidationHint.setAlpha(1);
                            }
                        }
                )
, 1500);
    }

}
