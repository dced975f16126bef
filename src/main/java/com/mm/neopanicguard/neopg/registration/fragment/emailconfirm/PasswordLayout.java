package com.mm.neopanicguard.neopg.registration.fragment.emailconfirm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.registration.fragment.FocusLostListener;

/**
 * The password pair of the email step: the new password and its confirmation, each with a line
 * for its validation message, and the link to the password rules (tvValidationHint). Leaving
 * either field tells its FocusLostListener, so the step can check it.
 */
public class PasswordLayout extends LinearLayout {

    private EditText etSetPassword;
    private EditText etConfirmPassword;
    private FocusLostListener passFocusLostListener;
    private FocusLostListener passConfirmFocusLostListener;

    public PasswordLayout(Context context) {
        super(context);
        init(context);
    }

    public PasswordLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PasswordLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.layout_password, this);
        etSetPassword = findViewById(R.id.etSetPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);

        etSetPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && passFocusLostListener != null) {
                passFocusLostListener.onFocusLost();
            }
        });
        etConfirmPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && passConfirmFocusLostListener != null) {
                passConfirmFocusLostListener.onFocusLost();
            }
        });
    }

    public void setPassFocusLostListener(FocusLostListener listener) {
        passFocusLostListener = listener;
    }

    public void setPassConfirmFocusLostListener(FocusLostListener listener) {
        passConfirmFocusLostListener = listener;
    }

    /**
     * True when both fields hold exactly the same text.
     */
    public boolean isPasswordsMatch() {
        return etSetPassword.getText().toString().equals(etConfirmPassword.getText().toString());
    }
}
