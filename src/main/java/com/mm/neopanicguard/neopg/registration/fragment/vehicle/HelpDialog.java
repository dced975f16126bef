package com.mm.neopanicguard.neopg.registration.fragment.vehicle;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;

/**
 * A help tip shown next to the view it explains (a "?" icon or a hint link). Built in steps and
 * then shown: the tip's layout (its textViewHint, if any, gets the hint string), the tip's colour,
 * the colour laid over the rest of the screen, where it goes (just below the attached view, or
 * just above it when there is no room below; across by gravity), its side margins in dp, and
 * whether a touch outside closes it. A touch on the tip itself always closes it.
 */
public class HelpDialog {

    private final Context context;
    private int layoutResourceId = R.layout.layout_tip_help_horizontal;
    private int backgroundColor = Color.WHITE;
    private int outsideColor = Color.TRANSPARENT;
    private View attachedView;
    private int gravity = Gravity.CENTER_HORIZONTAL;
    private boolean touchOutsideDismiss = true;
    private boolean matchParent = false;
    private int marginLeft = 0;
    private int marginRight = 0;
    private String hintString;
    private Dialog dialog;

    public HelpDialog(Context context) {
        this.context = context;
    }

    public HelpDialog setLayoutResourceId(int layoutResourceId) {
        this.layoutResourceId = layoutResourceId;
        return this;
    }

    public HelpDialog setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public HelpDialog setOutsideColor(int outsideColor) {
        this.outsideColor = outsideColor;
        return this;
    }

    public HelpDialog setLocationByAttachedView(View attachedView) {
        this.attachedView = attachedView;
        return this;
    }

    /**
     * Horizontal placement, as a Gravity value (e.g. Gravity.CENTER_HORIZONTAL).
     */
    public HelpDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public HelpDialog setTouchOutsideDismiss(boolean touchOutsideDismiss) {
        this.touchOutsideDismiss = touchOutsideDismiss;
        return this;
    }

    /**
     * True: the tip spans the screen width less the margins; false: it wraps its text.
     */
    public HelpDialog setMatchParent(boolean matchParent) {
        this.matchParent = matchParent;
        return this;
    }

    /**
     * Side margins in dp.
     */
    public HelpDialog setMarginLeftAndRight(int left, int right) {
        this.marginLeft = left;
        this.marginRight = right;
        return this;
    }

    /**
     * The text of the tip; null keeps the layout's own text.
     */
    public HelpDialog setHintString(String hintString) {
        this.hintString = hintString;
        return this;
    }

    public void show() {
        float density = context.getResources().getDisplayMetrics().density;

        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(outsideColor);
        root.setOnClickListener(v -> {
            if (touchOutsideDismiss) {
                dismiss();
            }
        });

        final View tip = LayoutInflater.from(context).inflate(layoutResourceId, root, false);
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(8 * density);
        tip.setBackground(background);
        int padding = (int) (12 * density);
        tip.setPadding(padding, padding, padding, padding);
        tip.setOnClickListener(v -> dismiss());

        TextView hint = tip.findViewById(R.id.textViewHint);
        if (hint != null && hintString != null) {
            hint.setText(hintString);
        }

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (marginLeft * density);
        params.rightMargin = (int) (marginRight * density);
        params.gravity = Gravity.TOP | (gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
        root.addView(tip, params);

        if (attachedView != null) {
            // Hidden until placed: the position needs the sizes of the laid-out window and tip.
            tip.setVisibility(View.INVISIBLE);
            root.post(() -> {
                placeNextToAttachedView(root, tip, params);
                tip.setVisibility(View.VISIBLE);
            });
        }

        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(touchOutsideDismiss);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void placeNextToAttachedView(FrameLayout root, View tip, FrameLayout.LayoutParams params) {
        int[] rootLocation = new int[2];
        int[] anchorLocation = new int[2];
        root.getLocationOnScreen(rootLocation);
        attachedView.getLocationOnScreen(anchorLocation);

        int anchorTop = anchorLocation[1] - rootLocation[1];
        int anchorBottom = anchorTop + attachedView.getHeight();
        int below = anchorBottom;
        int above = anchorTop - tip.getHeight();

        params.topMargin = (below + tip.getHeight() <= root.getHeight() || above < 0) ? below : above;
        tip.setLayoutParams(params);
    }
}
