package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;

/**
 * Full-screen PIN entry shown after the user said they are safe. The entered PIN is checked
 * against the PIN given to newInstance:
 * <ul>
 * <li>the right PIN: onPinListener(false, isTestAlert, mode);</li>
 * <li>the duress PIN (the account's app_duress_pin, 9999 when the account has none):
 * onPinListener(true, isTestAlert, mode), so the host can fake a normal close while the alert
 * goes on;</li>
 * <li>anything else is refused with a message and the field is cleared.</li>
 * </ul>
 * Either accepted PIN removes the fragment first. The mode and the isTestAlert flag given to
 * newInstance come back unchanged. The listener is set by the caller; without one the host
 * activity is used when it implements OnPinEnterListener.
 */
public class NewPinCodeFragment extends Fragment {

    private static final String ARG_MODE = "mode";
    private static final String ARG_IS_TEST_ALERT = "isTestAlert";
    private static final String ARG_PIN = "pin";
    private static final String BACK_STACK_NAME = "PIN_FRAGMENT_TAG";
    static final int DEFAULT_DURESS_PIN = 9999;

    public interface OnPinEnterListener {
        void onPinListener(boolean isDuress, boolean isTestAlert, int mode);
    }

    private OnPinEnterListener onPinEnterListener;

    private EditText pinEditText;
    private TextView errorTextView;

    public static NewPinCodeFragment newInstance(int mode, boolean isTestAlert, String pin) {
        NewPinCodeFragment fragment = new NewPinCodeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putBoolean(ARG_IS_TEST_ALERT, isTestAlert);
        args.putString(ARG_PIN, pin);
        fragment.setArguments(args);
        return fragment;
    }

    public OnPinEnterListener getOnPinEnterListener() {
        return onPinEnterListener;
    }

    public void setOnPinEnterListener(OnPinEnterListener onPinEnterListener) {
        this.onPinEnterListener = onPinEnterListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_pin_code, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The screen lies over the alert or home screen; touches must not reach the views below.
        view.setClickable(true);
        pinEditText = view.findViewById(R.id.pin_edit_text);
        errorTextView = view.findViewById(R.id.pin_error_text_view);
        errorTextView.setVisibility(View.INVISIBLE);
        view.findViewById(R.id.pin_ok_button).setOnClickListener(v -> checkPin());
        view.findViewById(R.id.pin_cancel_button).setOnClickListener(v -> close());
        pinEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                checkPin();
                return true;
            }
            return false;
        });
        pinEditText.requestFocus();
    }

    void checkPin() {
        String entered = pinEditText.getText().toString().trim();
        Bundle args = requireArguments();
        String pin = args.getString(ARG_PIN);
        if (!TextUtils.isEmpty(entered) && entered.equals(pin)) {
            accept(false);
        } else if (!TextUtils.isEmpty(entered) && TextUtils.isDigitsOnly(entered) && entered.length() < 10
                && Integer.parseInt(entered) == duressPin()) {
            accept(true);
        } else {
            pinEditText.setText("");
            errorTextView.setText(R.string.pin_wrong);
            errorTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The account's duress PIN from the app settings, or 9999 when it has none.
     */
    private static int duressPin() {
        try {
            Integer duress = Session.getInstance().getDuressPin();
            if (duress != null) {
                return duress;
            }
        } catch (RuntimeException e) {
            // No settings loaded, or a duress value that is not a number.
        }
        return DEFAULT_DURESS_PIN;
    }

    private void accept(boolean isDuress) {
        Bundle args = requireArguments();
        int mode = args.getInt(ARG_MODE);
        boolean isTestAlert = args.getBoolean(ARG_IS_TEST_ALERT);
        OnPinEnterListener listener = onPinEnterListener;
        if (listener == null && getActivity() instanceof OnPinEnterListener) {
            listener = (OnPinEnterListener) getActivity();
        }
        close();
        if (listener != null) {
            listener.onPinListener(isDuress, isTestAlert, mode);
        }
    }

    /**
     * Pops this screen's back stack entry when it is on top (added as PIN_FRAGMENT_TAG or under
     * the class name), otherwise just removes the fragment.
     */
    void close() {
        if (!isAdded()) {
            return;
        }
        FragmentManager fm = getParentFragmentManager();
        int count = fm.getBackStackEntryCount();
        String topName = count > 0 ? fm.getBackStackEntryAt(count - 1).getName() : null;
        if (!fm.isStateSaved() && (BACK_STACK_NAME.equals(topName) || getClass().getSimpleName().equals(topName))) {
            fm.popBackStack();
        } else {
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
