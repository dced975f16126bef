package com.mm.neopanicguard.neopg.zecureregistration.views;

import android.content.Context;
import android.util.AttributeSet;

import com.mm.neopanicguard.neopg.registrationv2.views.PinEntryEditTextV2;

/**
 * The verification code field of the zecure sign-up prototype. It is the same boxed code entry as
 * registrationv2's PinEntryEditTextV2 (listener when the last box is typed, playRed, playGreen);
 * the prototype's codes have 4 characters unless the layout sets android:maxLength.
 */
public class PinEntryEditText extends PinEntryEditTextV2 {

    public PinEntryEditText(Context context) {
        super(context);
    }

    public PinEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinEntryEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
