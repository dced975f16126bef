package com.mm.neopanicguard.neopg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line label that shrinks its text until it fits its width. The smallest size any of them
 * needed is kept in TEXT_SIZE (pixels, -1 while none shrank), so a list can give all its rows the
 * same size.
 */
public class SingleLineTextView extends AppCompatTextView {

    public static float TEXT_SIZE = -1;

    private static final float MIN_TEXT_SIZE_SP = 8;

    public SingleLineTextView(Context context) {
        this(context, null);
    }

    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0 || getText().length() == 0) {
            return;
        }
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        float size = getTextSize();
        float start = size;
        while (size > min && getPaint().measureText(getText().toString()) > available) {
            size -= 1;
            getPaint().setTextSize(size);
        }
        if (size != start) {
            getPaint().setTextSize(start);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            if (TEXT_SIZE == -1 || size < TEXT_SIZE) {
                TEXT_SIZE = size;
            }
        }
    }
}
