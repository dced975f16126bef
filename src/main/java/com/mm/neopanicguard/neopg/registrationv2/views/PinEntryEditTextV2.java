package com.mm.neopanicguard.neopg.registrationv2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A code field drawn as one box per character: the PIN, the SMS code and the access code screens.
 * The number of boxes is the layout's android:maxLength (4 when it has none); the text cannot grow
 * past it. Once typing fills the last box the OnPinEnteredListener gets the whole code. playRed and
 * playGreen colour the boxes for a moment to tell the user the code was refused or accepted.
 */
public class PinEntryEditTextV2 extends AppCompatEditText {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int DEFAULT_LENGTH = 4;
    private static final long FEEDBACK_MILLIS = 1000;

    private static final int COLOR_RED = 0xFFE53935;
    private static final int COLOR_GREEN = 0xFF43A047;

    public interface OnPinEnteredListener {
        void onPinEntered(CharSequence str);
    }

    private OnPinEnteredListener onPinEnteredListener;

    private int numberOfBoxes = DEFAULT_LENGTH;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 0 while no feedback is showing, else the colour of the boxes until the feedback ends.
     */
    private int feedbackColor = 0;

    /**
     * True while the code is being set from code (setText), which does not count as the user
     * entering it: the caller that sets a code reports it itself.
     */
    private boolean settingText;

    private final Runnable endFeedback = new Runnable() {
        @Override
        public void run() {
            feedbackColor = 0;
            invalidate();
        }
    };

    public PinEntryEditTextV2(Context context) {
        super(context);
        init(null);
    }

    public PinEntryEditTextV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PinEntryEditTextV2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            numberOfBoxes = attrs.getAttributeIntValue(ANDROID_NS, "maxLength", DEFAULT_LENGTH);
        }
        if (numberOfBoxes <= 0) {
            numberOfBoxes = DEFAULT_LENGTH;
        }
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(numberOfBoxes)});
        // The layout may ask for letters (access codes); anything else gets the number pad.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "inputType") == null) {
            setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        setCursorVisible(false);
        setLongClickable(false);
        setBackground(null);

        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnPinEnteredListener(OnPinEnteredListener listener) {
        onPinEnteredListener = listener;
    }

    public OnPinEnteredListener getOnPinEnteredListener() {
        return onPinEnteredListener;
    }

    /**
     * The code was refused: the boxes turn red for a second.
     */
    public void playRed() {
        showFeedback(COLOR_RED);
    }

    /**
     * The code was accepted: the boxes turn green for a second.
     */
    public void playGreen() {
        showFeedback(COLOR_GREEN);
    }

    /**
     * Takes the focus and opens the keyboard, so the user can type straight away.
     */
    public void focus() {
        requestFocus();
        setSelection(length());
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void showFeedback(int color) {
        handler.removeCallbacks(endFeedback);
        feedbackColor = color;
        invalidate();
        handler.postDelayed(endFeedback, FEEDBACK_MILLIS);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        settingText = true;
        try {
            super.setText(text, type);
        } finally {
            settingText = false;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from the super constructor too, before the fields exist.
        if (boxPaint == null) {
            return;
        }
        if (!settingText && text != null && text.length() == numberOfBoxes && lengthAfter > lengthBefore
                && onPinEnteredListener != null) {
            onPinEnteredListener.onPinEntered(text);
        }
        invalidate();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The next empty box is outlined only while the field has the focus.
        invalidate();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Typing always goes to the end: the boxes fill from left to right.
        CharSequence text = getText();
        if (text != null && (selStart != text.length() || selEnd != text.length())) {
            setSelection(text.length());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Boxes need some height even when the layout wraps an empty field.
        int minHeight = (int) (48 * getResources().getDisplayMetrics().density);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && getMeasuredHeight() < minHeight) {
            setMeasuredDimension(getMeasuredWidth(), minHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - top - getPaddingBottom();
        float gap = 8 * getResources().getDisplayMetrics().density;
        float boxWidth = Math.min(height, (width - gap * (numberOfBoxes - 1)) / numberOfBoxes);
        float rowWidth = boxWidth * numberOfBoxes + gap * (numberOfBoxes - 1);
        float startX = left + (width - rowWidth) / 2f;
        float startY = top + (height - boxWidth) / 2f;

        CharSequence text = getText();
        int length = text == null ? 0 : text.length();
        boolean hidden = (getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_NUMBER_VARIATION_PASSWORD
                || (getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;

        int normal = getCurrentTextColor();
        int faded = Color.argb(0x80, Color.red(normal), Color.green(normal), Color.blue(normal));
        textPaint.setColor(feedbackColor != 0 ? feedbackColor : normal);
        textPaint.setTextSize(getTextSize());
        float baseline = startY + boxWidth / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;

        for (int i = 0; i < numberOfBoxes; i++) {
            float x = startX + i * (boxWidth + gap);
            box.set(x, startY, x + boxWidth, startY + boxWidth);
            if (feedbackColor != 0) {
                boxPaint.setColor(feedbackColor);
            } else if (i < length || (i == length && hasFocus())) {
                boxPaint.setColor(normal);
            } else {
                boxPaint.setColor(faded);
            }
            canvas.drawRoundRect(box, boxWidth / 8f, boxWidth / 8f, boxPaint);
            if (i < length) {
                String character = hidden ? "\u2022" : String.valueOf(text.charAt(i));
                canvas.drawText(character, box.centerX(), baseline, textPaint);
            }
        }
    }
}
