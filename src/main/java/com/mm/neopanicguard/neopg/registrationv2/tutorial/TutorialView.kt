/*
 * Custom ConstraintLayout that inflates tutorial_view into itself, sends next-button taps to
 * TutorialPresenter.showNextScreen, and places the inner centerView above or below a given
 * rectangle. On creation it keeps centerView's layout params and their bottomToBottom constraint.
 * setDrawAbove and setDrawBelow then remove that constraint and set the top margin from the
 * rectangle. resetCenterView puts the constraint back and zeroes the vertical margins on the same
 * params object.
 */
package com.mm.neopanicguard.neopg.registrationv2.tutorial

import android.content.Context
import android.graphics.RectF
import android.os.Handler
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintLayout

import com.mm.neopanicguard.neopg.R

class TutorialView: ConstraintLayout {

    constructor(context: Context): super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle:Int): super(context, attrs, defStyle) {
        init(context)
    }

    /**
     * All three constructors call this, so every way of creating the view inflates the layout and
     * captures the params.
     */
    private fun init(context: Context) {
        val rootView = this

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.tutorial_view, rootView)

        findViewById<Button>(R.id.nextButton).setOnClickListener {
            TutorialPresenter.instance.showNextScreen()
        }

        // The params object is kept by reference and changed in place by the methods below. The
        // cast requires centerView's parent to be a ConstraintLayout.
        originalLayoutParams = findViewById<ConstraintLayout>(R.id.centerView).layoutParams as LayoutParams
        paramsBottomToBottom = originalLayoutParams.bottomToBottom
    }

    /**
     * Set in init, so it is ready before any placement method runs.
     */
    lateinit var originalLayoutParams: ConstraintLayout.LayoutParams
    var paramsBottomToBottom: Int = 0

    private fun dpToPx(dp: Float): Float {
        val r = context.resources
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            r.displayMetrics
        )
    }

    /**
     * Example: rect.top 800 px, centerView height 300 px and 20 dp = 40 px at density 2 give a top
     * margin of 800 - 300 - 40 = 460.
     */
    fun setDrawAbove(rect: RectF) {
        val rootView = this
        // Posted with zero delay so that it runs after the current work on this thread, reading
        // centerView's height at that later point.
        Handler().postDelayed({
            val locationOnScreen = IntArray(2)
            rootView.findViewById<ConstraintLayout>(R.id.centerView).getLocationOnScreen(locationOnScreen)
            val centerViewY = locationOnScreen[1]

            val params = originalLayoutParams

            // With the bottom constraint removed, the top margin alone sets the vertical position.
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            params.setMargins(
                params.leftMargin,
                (rect.top - rootView.findViewById<ConstraintLayout>(R.id.centerView).height - dpToPx(20f)).toInt(),
                params.rightMargin,
                0
            )

            rootView.findViewById<ConstraintLayout>(R.id.centerView).layoutParams = params
        },0)
    }

    /**
     * Changes only the stored params object; it does not assign them back to centerView here.
     */
    fun resetCenterView() {
        val params = originalLayoutParams

        params.bottomToBottom = paramsBottomToBottom
        params.setMargins(
            params.leftMargin,
            0,
            params.rightMargin,
            0
        )
    }

    /**
     * Example: rect.top 800 px, height 100 px and 20 dp = 40 px give a top margin of 800 + 100 +
     * 40 = 940, so centerView's top sits 40 px under the rectangle.
     */
    fun setDrawBelow(rect: RectF) {
        val rootView = this
        Handler().postDelayed({
            val locationOnScreen = IntArray(2)
            rootView.findViewById<ConstraintLayout>(R.id.centerView).getLocationOnScreen(locationOnScreen)
            val centerViewY = locationOnScreen[1]

            val params = originalLayoutParams

            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            params.setMargins(
                params.leftMargin,
                (rect.top + rect.height() + dpToPx(20f)).toInt(),
                params.rightMargin,
                0
            )

            // Reassigning the layout params is what makes the view apply the new margin and
            // constraint.
            rootView.findViewById<ConstraintLayout>(R.id.centerView).layoutParams = params
        },0)
    }
}
