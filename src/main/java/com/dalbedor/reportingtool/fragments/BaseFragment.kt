/*
 * Shows the base behaviour shared by the reporting fragments: themes their views with color
 * strings read from Session settings and keeps one inflated root view across view rebuilds.
 * Subclasses return getPersistentView from onCreateView, and onViewCreated then sets the toolbar
 * top margin from the screen diagonal, the background, the back and skip tints and the scrollbar
 * thumb tint. The helper methods convert dp to pixels, build tinted checkbox state drawables and
 * recolor GradientDrawable backgrounds. Every color passes through Color.parseColor, which throws
 * IllegalArgumentException on a string it cannot parse, so the Session values must be valid color
 * strings.
 */
package com.dalbedor.reportingtool.fragments

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.cache.Session

import kotlin.math.pow
import kotlin.math.sqrt

open class BaseFragment : Fragment() {

    /**
     * Holds the inflated root between onCreateView calls. getPersistentView fills it once and then
     * hands back the same instance, so the view's state survives when the fragment's view is torn
     * down and rebuilt.
     */
    var rootView: View? = null
    /**
     * True only after the getPersistentView call that actually inflated rootView, and false on
     * every reuse, so subclasses can tell when one-time view setup is needed.
     */
    var viewCreated = false

    /**
     * Uses the activity's display density and truncates toward zero. For example, 30 dp at density
     * 2.75 gives 82.5, which is returned as 82. requireActivity throws if the fragment is not
     * attached.
     */
    fun dpToPx(dp: Int): Int {
        val resources = requireActivity().resources
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Builds the same drawable set as setChecked, but the checked colors are swapped: primary
     * fills the box and primary_font tints the tick. The unchecked state is the same in both
     * methods.
     */
    fun setCheckedInverse(
        checkBox: CompoundButton,
        checked: Boolean
    ) {
        val drawableStateList = StateListDrawable()

        // mutate gives this drawable its own state, so the tint does not recolor other users of
        // the same resource.
        val checkBackground = requireActivity().getDrawable(R.drawable.ic_check_report)?.mutate()
        checkBackground?.setTint(Color.parseColor(Session.getInstance().settingsData.primary))
        checkBackground?.setTintMode(PorterDuff.Mode.SRC_IN)

        val checkTick = requireActivity().getDrawable(R.drawable.ic_check_filled_tick_only)?.mutate()
        checkTick?.setTint(Color.parseColor(Session.getInstance().settingsData.primary_font))
        checkTick?.setTintMode(PorterDuff.Mode.SRC_IN)

        // Layers are drawn in array order, so the tick is painted on top of the box.
        val activeDrawable = LayerDrawable(arrayOf(checkBackground, checkTick))
        drawableStateList.addState(intArrayOf(android.R.attr.state_checked), activeDrawable)

        // Drawable for inactive (unchecked) state
        val inactiveDrawable = requireActivity().getDrawable(R.drawable.ic_check_empty)?.mutate()
        inactiveDrawable?.setTint(Color.parseColor(Session.getInstance().settingsData.primary))
        inactiveDrawable?.setTintMode(PorterDuff.Mode.SRC_IN)
        // The negated attribute matches any state without state_checked. StateListDrawable uses
        // the first entry that matches, so the checked entry must be added before this one.
        drawableStateList.addState(intArrayOf(-android.R.attr.state_checked), inactiveDrawable)


        checkBox.setButtonDrawable(drawableStateList)
        checkBox.setChecked(checked)
    }

    /**
     * The checked state draws a primary_font box with a primary tick, and the unchecked state
     * shows the empty box tinted primary. Each call builds a new StateListDrawable, so calling it
     * again applies the current Session colors.
     */
    fun setChecked(
        checkBox: CompoundButton,
        checked: Boolean
    ) {
        val drawableStateList = StateListDrawable()

        val checkBackground = requireActivity().getDrawable(R.drawable.ic_check_report)?.mutate()
        checkBackground?.setTint(Color.parseColor(Session.getInstance().settingsData.primary_font))
        checkBackground?.setTintMode(PorterDuff.Mode.SRC_IN)

        val checkTick = requireActivity().getDrawable(R.drawable.ic_check_filled_tick_only)?.mutate()
        checkTick?.setTint(Color.parseColor(Session.getInstance().settingsData.primary))
        checkTick?.setTintMode(PorterDuff.Mode.SRC_IN)

        val activeDrawable = LayerDrawable(arrayOf(checkBackground, checkTick))
        drawableStateList.addState(intArrayOf(android.R.attr.state_checked), activeDrawable)

        val inactiveDrawable = requireActivity().getDrawable(R.drawable.ic_check_empty)?.mutate()
        inactiveDrawable?.setTint(Color.parseColor(Session.getInstance().settingsData.primary))
        inactiveDrawable?.setTintMode(PorterDuff.Mode.SRC_IN)
        drawableStateList.addState(intArrayOf(-android.R.attr.state_checked), inactiveDrawable)


        checkBox.setButtonDrawable(drawableStateList)
        checkBox.setChecked(checked)
    }

    /**
     * Does nothing unless the background is a GradientDrawable. The stroke is 1 pixel, not 1 dp,
     * and uses the same color as the fill.
     */
    fun setBackground(view: View, argb: Int) {
        val background = view.background
        if(background is GradientDrawable) {
            background.setColor(argb)
            background.setStroke(1, argb)
        }
    }

    /**
     * A null fillColor keeps the current fill and a null strokeColor keeps the current stroke.
     * When strokeColor is given, strokeWidthDp must also be non-null or the !! throws. The width
     * is converted and truncated, e.g. 1.5 dp at density 2 becomes 3 px.
     */
    fun setBackground(
        view: View,
        fillColor: Int?,
        strokeColor: Int?,
        strokeWidthDp: Float?
    ) {
        val background = view.background
        if(background is GradientDrawable) {
            fillColor?.let {
                background.setColor(it)
            }
            strokeColor?.let {
                background.setStroke(
                    TypedValue
                        .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            strokeWidthDp!!,
                            resources.displayMetrics
                        ).toInt(),
                    strokeColor
                )
            }
        }
    }

    /**
     * A null inflater leaves rootView null, so the next call tries to inflate again.
     * savedInstanceState is not used.
     */
    fun getPersistentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?, layout: Int): View? {
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater?.inflate(layout, container, false)
            viewCreated = true
        } else {
            viewCreated = false
            // Do not inflate the layout again.
            // The returned View of onCreateView will be added into the fragment.
            // However it is not allowed to be added twice even if the parent is the same.
            // So we must remove rootView from the existing parent view group
            // (it will be added back).
            (rootView?.parent as? ViewGroup)?.removeView(rootView)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dm = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(dm)
        // Divides pixels by physical dots per inch to get inches. For example, 1080 px at 400 xdpi
        // is 2.7 in and 2340 px at 400 ydpi is 5.85 in, so the diagonal is sqrt(7.29 + 34.22),
        // about 6.44 in.
        val x = (dm.widthPixels / dm.xdpi).toDouble().pow(2.0)
        val y = (dm.heightPixels / dm.ydpi).toDouble().pow(2.0)
        val screenInches = sqrt(x + y)
        // If the layout has no toolbar with this id, the margin step is skipped.
        val toolbarMargin = view.findViewById<ConstraintLayout>(com.mm.neopanicguard.neopg.R.id.toolbar)
        if (toolbarMargin != null) {
            val layoutParams = toolbarMargin.layoutParams as ConstraintLayout.LayoutParams
            // A diagonal of 5.8 in or less gets no top margin; anything larger, like the 6.44 in
            // example, gets 30 dp.
            layoutParams.topMargin = dpToPx(if (screenInches <= 5.8) 0 else 30)
            toolbarMargin.layoutParams = layoutParams
        }
        view.setBackgroundColor(Color.parseColor(Session.getInstance().settingsData.primary_bg))
        // The safe calls let layouts that lack back or skip controls pass through without change.
        view.findViewById<ImageView>(R.id.back_arrow)?.setColorFilter(Color.parseColor(Session.getInstance().settingsData.primary_font))
        view.findViewById<TextView>(R.id.back)?.setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        view.findViewById<ImageView>(R.id.skip_arrow)?.setColorFilter(Color.parseColor(Session.getInstance().settingsData.primary_font))
        view.findViewById<TextView>(R.id.skip)?.setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        if (requireView().findViewById<ScrollView>(com.mm.neopanicguard.neopg.R.id.scrollView) != null)
            // verticalScrollbarThumbDrawable exists only from API 29 (Q), so older devices keep
            // the default thumb.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val shapeDrawable = requireView().findViewById<ScrollView>(com.mm.neopanicguard.neopg.R.id.scrollView)
                    .verticalScrollbarThumbDrawable
                if (shapeDrawable != null) {
                    shapeDrawable.mutate()
                    shapeDrawable.setTint(Color.parseColor(Session.getInstance().settingsData.primary))
                    shapeDrawable.setTintMode(PorterDuff.Mode.SRC_IN)
                    requireView().findViewById<ScrollView>(com.mm.neopanicguard.neopg.R.id.scrollView)
                        .verticalScrollbarThumbDrawable = shapeDrawable
                }
            }
    }

    /**
     * Empty hook for subclasses to override; nothing in this class calls it.
     */
    open fun refresh() {
    }
}
