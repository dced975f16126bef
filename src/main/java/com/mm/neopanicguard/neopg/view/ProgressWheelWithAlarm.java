package com.mm.neopanicguard.neopg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The shake-to-alert wheel: each shake tick fills one of 360 degrees; a full wheel raises the alarm
 * through the OnAppStateListener. Ticks come from timer threads, so the view redraws with
 * postInvalidate.
 */
public class ProgressWheelWithAlarm extends View {

    public interface OnAppStateListener {
        void onAlarm();
    }

    private static final int FULL = 360;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private volatile int progress = 0;
    private OnAppStateListener onAppStateListener;

    public ProgressWheelWithAlarm(Context context) {
        this(context, null);
    }

    public ProgressWheelWithAlarm(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(Color.RED);
    }

    public void setOnAppStateListener(OnAppStateListener listener) {
        onAppStateListener = listener;
    }

    public int getProgress() {
        return progress;
    }

    /** One step further; the step that fills the wheel raises the alarm once. */
    public synchronized void incrementProgress() {
        if (progress >= FULL) {
            return;
        }
        progress++;
        postInvalidate();
        if (progress == FULL && onAppStateListener != null) {
            post(() -> onAppStateListener.onAlarm());
        }
    }

    /**
     * Rolls back 1 + acceleration steps. Returns true once the wheel is empty.
     */
    public synchronized boolean decrementProgress(int acceleration) {
        progress = Math.max(0, progress - 1 - acceleration);
        postInvalidate();
        return progress == 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 12f);
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
