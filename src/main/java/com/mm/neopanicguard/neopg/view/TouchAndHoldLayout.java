/*
 * A press starts a clock-driven loop: ACTION_DOWN stores the press time in holdStart and posts
 * tick, and each tick recomputes progress from elapsed uptime rather than counting ticks, so late
 * ticks never lengthen the hold. Setting holdStart to 0 is how every cancel path (lifting the
 * finger, cancel, shake-only mode, leaving the screen) stops the loop, because tick returns at
 * once when it sees 0. A full ring calls raiseAlert and empties the ring. dispatchDraw paints the
 * ring over the children from progress and shakeBlink.
 */
package com.mm.neopanicguard.neopg.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mm.neopanicguard.neopg.activity.ActionActivity;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.receiver.BackgroundSensorEventListener;
import com.mm.neopanicguard.neopg.util.Utils;

/**
 * The home screen's panic button: pressing and holding it for PROFILE_TOUCH_AND_HOLD_LENGTH
 * seconds raises an alert, as the slider does. A ring around the button fills while it is held;
 * letting go earlier empties it and nothing happens.
 * <p>
 * When the profile uses shake activation alone (updateState(true)), holding does nothing;
 * the ring then blinks on each shake the phone detects (registerBroadcastReceiver, from the
 * fragment's onResume to its onPause), so the user sees the shake was felt.
 */
public class TouchAndHoldLayout extends FrameLayout {

    private static final long TICK_MS = 50;
    private static final long SHAKE_BLINK_MS = 150;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    private boolean shakeOnly = false;
    private boolean receiverRegistered = false;
    /**
     * Uptime of the current press, or 0 when no hold is running.
     */
    private long holdStart = 0;
    /**
     * Fraction of the ring filled, from 0 to 1.
     */
    private float progress = 0f;
    private boolean shakeBlink = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (holdStart == 0) {
                return;
            }
            // A length of 0 or less is raised to 1 second. With a length of 3, holdMs is 3000, so
            // 1500 ms after the press progress is 0.5 and half the ring is drawn.
            long holdMs = Math.max(1, Session.PROFILE_TOUCH_AND_HOLD_LENGTH) * 1000L;
            progress = Math.min(1f, (SystemClock.uptimeMillis() - holdStart) / (float) holdMs);
            invalidate();
            if (progress >= 1f) {
                // With holdStart cleared, later moves do nothing, so another alert needs a new
                // press.
                holdStart = 0;
                raiseAlert();
                resetProgress();
            } else {
                postDelayed(this, TICK_MS);
            }
        }
    };

    private final Runnable endBlink = () -> {
        shakeBlink = false;
        invalidate();
    };

    private final BroadcastReceiver shakeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shake broadcasts are ignored while holding is on.
            if (shakeOnly) {
                shakeBlink = true;
                invalidate();
                // Dropping the pending endBlink makes the red last 150 ms after the latest shake,
                // so quick shakes keep the ring red.
                removeCallbacks(endBlink);
                postDelayed(endBlink, SHAKE_BLINK_MS);
            }
        }
    };

    public TouchAndHoldLayout(Context context) {
        this(context, null);
    }

    public TouchAndHoldLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchAndHoldLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.argb(80, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.RED);
    }

    /**
     * @param shakeOnly true when the profile is activated by shaking alone: holding is then off.
     */
    public void updateState(boolean shakeOnly) {
        this.shakeOnly = shakeOnly;
        // The button shows at half opacity while holding is off.
        setAlpha(shakeOnly ? 0.5f : 1f);
        if (shakeOnly) {
            // Switching to shake-only ends a hold already in progress.
            holdStart = 0;
            removeCallbacks(tick);
            resetProgress();
        }
    }

    public boolean isHoldEnabled() {
        return !shakeOnly;
    }

    public void registerBroadcastReceiver() {
        // The flag prevents a second registration, and unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(BackgroundSensorEventListener.ACTION_SHAKE_EVENT);
            // Shake broadcasts come from inside the app only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(shakeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(shakeReceiver, filter);
            }
            receiverRegistered = true;
        }
    }

    public void unregisterBroadcastReceiver() {
        if (receiverRegistered) {
            getContext().unregisterReceiver(shakeReceiver);
            receiverRegistered = false;
        }
        // Leaving the screen ends a hold in progress.
        holdStart = 0;
        removeCallbacks(tick);
        resetProgress();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In these cases FrameLayout handles the touch, so no hold starts.
        if (shakeOnly || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down claims the gesture, so the matching up or cancel comes
                // back to this view.
                holdStart = SystemClock.uptimeMillis();
                // Removing first keeps a single tick loop running if another down arrives.
                removeCallbacks(tick);
                postDelayed(tick, TICK_MS);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                holdStart = 0;
                removeCallbacks(tick);
                resetProgress();
                return true;
            default:
                // Moves keep the hold going, even outside the button.
                return true;
        }
    }

    /** Same as the slider: a running meeting or journey ends, then the alert starts. */
    void raiseAlert() {
        // The alert starts even outside ActionActivity; only the meeting and journey cancellation
        // is skipped.
        ActionActivity activity = findActionActivity();
        if (activity != null) {
            activity.cancelMeetingIfNeeded();
            activity.cancelJourneyIfNeeded();
        }
        Utils.startAlert(getContext().getApplicationContext());
    }

    private ActionActivity findActionActivity() {
        Context context = getContext();
        // Walks through the wrapped contexts until it finds the activity or runs out of wrappers.
        while (context instanceof ContextWrapper) {
            if (context instanceof ActionActivity) {
                return (ActionActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public float getProgress() {
        return progress;
    }

    private void resetProgress() {
        progress = 0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        removeCallbacks(endBlink);
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // For a 200 by 300 px view the stroke is 200/20 = 10 px; it is never thinner than 4 px.
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 20f);
        ringPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        // The square is inset by the stroke and centred, so the stroke stays inside the view: 190
        // px wide, at left 5 and top 55 in the example above.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        ringBounds.set(left, top, left + size, top + size);
        // During a shake blink the whole ring is drawn with the red progress paint.
        canvas.drawArc(ringBounds, 0, 360, false, shakeBlink ? progressPaint : ringPaint);
        if (progress > 0f) {
            // The arc starts at the top (-90 degrees) and runs clockwise for progress of a full
            // turn.
            canvas.drawArc(ringBounds, -90, 360 * progress, false, progressPaint);
        }
    }
}
