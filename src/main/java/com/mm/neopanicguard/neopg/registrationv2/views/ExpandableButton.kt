/*
 * Inflates the expandable_button layout and animates the width of its mainButton text view between
 * 52dp and a width fitted to its title. Tapping topView toggles between the two widths. On
 * opening, it starts a three-second Timer whose task moves onto the view tree's lifecycle scope to
 * close the button again. Tapping mainButton closes the button and forwards the click. setup must
 * run after construction to supply the title, icon, fitted width and listener before mainButton is
 * tapped.
 */
package com.mm.neopanicguard.neopg.registrationv2.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.mm.neopanicguard.neopg.R
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.launch

class ExpandableButton : ConstraintLayout {
    /**
     * True only after a topView tap opens the button; mainButton taps and the auto-close task set
     * it back to false.
     */
    var expanded = false
    /**
     * Assigned only in setup; tapping mainButton before setup throws because this lateinit
     * property is still unset.
     */
    lateinit var mainButtonClickListener: OnClickListener
    /**
     * changeWidth uses this value as pixels; setup replaces this default with the measured title
     * width plus 68dp.
     */
    var expandedWidth = 120
    /**
     * Uses the display density, so 52dp at density 2 gives 104px.
     */
    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp,
            resources.displayMetrics
        )
    }
    /**
     * Pending auto-close timer started by a topView tap; opening again and detaching both cancel
     * it.
     */
    var collapseTimer: Timer? = null

    constructor(context: Context): super(context) {
        init(context)

    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleInt: Int): super(context, attrs, defStyleInt) {
        init(context)
    }

    fun getImage(): ImageView {
        return findViewById(R.id.imageView)
    }

    override fun onDetachedFromWindow() {
        collapseTimer?.cancel()
        super.onDetachedFromWindow()
    }

    private fun init(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.expandable_button, this)
        // Starts closed: the 1 ms animation snaps mainButton to 52dp right after inflation.
        changeWidth(true, true)

        findViewById<TextView>(R.id.mainButton).setOnClickListener {
            changeWidth(collapse = true, immediate = false)
            expanded = false
            mainButtonClickListener.onClick(it)
        }

        findViewById<FrameLayout>(R.id.topView).setOnClickListener {
            // Passing the current state as collapse closes an open button and opens a closed one;
            // the flag is flipped afterwards.
            changeWidth(collapse = expanded, immediate = false)
            expanded = !expanded

            if (expanded) {
                // collapse again after 3 seconds, on the lifecycle scope
                collapseTimer?.cancel()
                val timer = Timer()
                collapseTimer = timer
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        timer.cancel()
                        // This runs on the timer thread, so the close is launched on the
                        // lifecycleScope, which dispatches to the main thread; with no owner in
                        // the view tree the button stays open.
                        val lifecycleOwner: LifecycleOwner? = findViewTreeLifecycleOwner()
                        lifecycleOwner?.lifecycleScope?.launch {
                            expanded = false
                            changeWidth(collapse = true, immediate = false)
                        }
                    }

                }, 3000)
            }
        }
    }

    /**
     * Animates from mainButton's current laid-out width to the target, writing layoutParams.width
     * and requesting layout on every frame; immediate uses 1 ms instead of 500 ms with
     * deceleration.
     */
    fun changeWidth(collapse: Boolean, immediate: Boolean) {
        val target = if (collapse) dpToPx(52f).toInt() else expandedWidth
        val animation = ValueAnimator.ofInt(findViewById<TextView>(R.id.mainButton).width, target)
        animation.duration = if (immediate) 1 else 500
        animation.interpolator = DecelerateInterpolator()

        animation.addUpdateListener { valueAnimator: ValueAnimator ->
            val layoutParams: ViewGroup.LayoutParams = findViewById<TextView>(R.id.mainButton).layoutParams
            layoutParams.width = valueAnimator.animatedValue as Int
            findViewById<TextView>(R.id.mainButton).requestLayout()
        }

        animation.start()
    }

    fun setup(title: Int, image: Int, expandedWidth: Int, clickListener: OnClickListener) {

        findViewById<TextView>(R.id.mainButton).text = resources.getString(title)

        // A Paint copies mainButton's typeface and text size so that measureText returns the
        // title's pixel width as the TextView would draw it.
        val paint = Paint()
        paint.typeface = findViewById<TextView>(R.id.mainButton).typeface
        paint.textSize = findViewById<TextView>(R.id.mainButton).textSize
        val textWidth = paint.measureText(findViewById<TextView>(R.id.mainButton).text.toString())

        findViewById<ImageView>(R.id.imageView).setImageDrawable(resources.getDrawable(image))

        // Tints the icon with the feature icon colour, whatever colours the drawable has.
        findViewById<ImageView>(R.id.imageView).setColorFilter(
            ContextCompat.getColor(
                findViewById<ImageView>(R.id.imageView).context,
                R.color.homescreen_feature_icon_colour
            )
        )

        // At density 2, a title that measures 80px gives 80 + 136 = 216px for the open width.
        this.expandedWidth = (textWidth + dpToPx(68f)).toInt()

        this.mainButtonClickListener = clickListener

        findViewById<FrameLayout>(R.id.topView).elevation = dpToPx(6f)
        findViewById<TextView>(R.id.mainButton).elevation = dpToPx(6f)
    }
}
