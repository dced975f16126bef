/*
 * Overlay views that disguise the app and walk the user through a short tutorial about that
 * disguise. A subclass inflates its layout and then calls init, which binds the shared prompt
 * views and wires both buttons. After that, show(Mode) sets what is visible and what it says. The
 * mode sits in the companion object, so every instance shares it, and the two button handlers and
 * the hold timer branch on it to change mode or hide the overlay.
 */
package com.mm.neopanicguard.neopg.mask

import android.content.Context
import android.graphics.Point
import android.os.CountDownTimer
import android.os.Handler
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.registrationv2.views.ClippingView
import org.jetbrains.anko.backgroundColor

open class BaseMaskView: ConstraintLayout {
    lateinit var promptButton1: Button
    lateinit var promptButton2: Button

    lateinit var promptView: ClippingView
    lateinit var promptTitle: TextView
    lateinit var promptSubtitle: TextView
    lateinit var iconView: ImageView

    lateinit var contentView: View

    /**
     * Run when a full hold ends outside tutorial1, after the overlay is hidden; when it is null
     * the hold only hides the overlay.
     */
    var loginOnDuressPinRunnable: Runnable? = null
    /**
     * Run from the prompt buttons that lead to the appearance settings; when it is null those taps
     * only hide the overlay.
     */
    var openAppAppearanceSettingsRunnable: Runnable? = null

    enum class  Mode{
        mask,
        tutorial0,
        tutorial1,
        tutorial2,
        firstPrompt
    }

    var timer: CountDownTimer? = null
    /**
     * The total and the interval are both 3000 ms, so onTick has nothing to do and only onFinish
     * matters. A touch must last the full three seconds, because onTouchCancel stops the timer
     * before then.
     */
    private val countDownTimer = object: CountDownTimer(3000, 3000) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            Handler().post(Runnable {
                if (mode == Mode.tutorial1) {
                    show(Mode.tutorial2)
                } else {
                    // Every mode except tutorial1, including null, ends here: the overlay hides,
                    // the duress login callback runs and the show-mask flag is cleared.
                    visibility = View.GONE
                    loginOnDuressPinRunnable?.run()

                    AppAppearanceManager.haveToShowMask = false
                }
            })
        }
    }

    companion object {
        /**
         * Set by show and reset to null after tutorial2; a null mode falls to the else branches of
         * both button handlers.
         */
        var mode: Mode? = null
    }

    /**
     * No base constructor calls init, so a subclass must inflate a layout holding the prompt ids
     * and call init before show or any handler touches the lateinit fields.
     */
    constructor(context: Context): super(context) {
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {

    }

    /**
     * Looks up child ids, so it must run after the layout has been inflated into this view.
     */
    open fun init(context: Context) {
        promptButton1 = findViewById(R.id.promptButton1)
        promptButton2 = findViewById(R.id.promptButton2)

        promptButton1.setOnClickListener {
            onButton1()
        }
        promptButton2.setOnClickListener {
            onButton2()
        }

        promptView = findViewById(R.id.promptView)

        promptTitle = findViewById(R.id.promptTitle)
        promptSubtitle = findViewById(R.id.promptSubtitle)

        iconView = findViewById(R.id.iconView)

        contentView = findViewById(R.id.contentView)
    }

    /**
     * Falls back to Point(), which is (0, 0), when there are no display metrics.
     */
    private fun getScreenSize(): Point {
        val displayMetrics = resources.displayMetrics

        if (displayMetrics != null) {
            return Point(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }

        return Point()
    }

    /**
     * Scales by the display density; for example, 100 dp at density 2.0 gives 200f.
     */
    private fun dpToPx(dp: Int): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics)
    }

    /**
     * tutorial0 goes on to tutorial1. firstPrompt hides and opens the settings. tutorial2 clears
     * the mode, hides and sets the icon to mask1 for the calculator or mask2 otherwise. Any other
     * mode only prints.
     */
    fun onButton1() {
        when (mode) {
            BaseMaskView.Mode.tutorial0 -> {
                show(Mode.tutorial1)
            }
            BaseMaskView.Mode.firstPrompt -> {
                this.visibility = View.GONE
                openAppAppearanceSettingsRunnable?.run()
            }
            BaseMaskView.Mode.tutorial2 -> {
                mode = null
                visibility = View.GONE

                // The cast needs the view's context to be an AppCompatActivity; any other context
                // throws ClassCastException.
                AppAppearanceManager.setActiveAlternativeIcon(if(this is MaskCalculatorView) AppAppearanceManager.AlternativeIcon.mask1 else AppAppearanceManager.AlternativeIcon.mask2, context as AppCompatActivity)
            }
            else -> print("Ooops")
        }
    }

    /**
     * tutorial0 ends the tutorial at once, hiding and setting the icon as button 1 does from
     * tutorial2. firstPrompt only hides. tutorial2 hides, opens the settings and clears the mode.
     */
    fun onButton2() {
        when(mode) {
            BaseMaskView.Mode.tutorial0 -> {
                visibility = View.GONE

                AppAppearanceManager.setActiveAlternativeIcon(if(this is MaskCalculatorView) AppAppearanceManager.AlternativeIcon.mask1 else AppAppearanceManager.AlternativeIcon.mask2, context as AppCompatActivity)
            }
            BaseMaskView.Mode.firstPrompt -> {
                this.visibility = View.GONE
            }
            BaseMaskView.Mode.tutorial2 -> {
                visibility = View.GONE
                openAppAppearanceSettingsRunnable?.run()

                mode = null
            }
            else -> print("oops")
        }
    }

    fun onTouchStarted() {
        countDownTimer.start()
    }

    fun onTouchCancel() {
        countDownTimer.cancel()
    }

    /**
     * Each call first resets the common pieces: buttons and prompt shown, clip regions cleared,
     * hide-on-tap off, icon hidden. Each branch then changes only what differs. Inside the when,
     * the parameter shadows the shared mode.
     */
    fun show(mode: Mode) {
        visibility = View.VISIBLE
        BaseMaskView.mode = mode

        promptButton1.visibility = View.VISIBLE
        promptButton2.visibility = View.VISIBLE

        promptView.visibility = View.VISIBLE
        promptView.clearClipRegions()
        promptView.hideOnTapEnabled = false

        iconView.visibility = View.GONE

        when (mode) {
            Mode.tutorial0 -> {
                contentView.visibility = View.VISIBLE
                promptView.visibility = View.VISIBLE
                promptTitle.text = resources.getText(R.string.mask_mode_title)
                promptSubtitle.text = resources.getText(if (this is MaskCalculatorView) R.string.mask_mode_calculator_hint_tutorial0 else R.string.mask_mode_weather_hint_tutorial0)
                promptButton1.text = resources.getText(R.string.next)
                promptButton2.text = resources.getText(R.string.mask_mode_dont_shot_again)
            }
            Mode.tutorial1 -> {
                contentView.visibility = View.VISIBLE
                promptView.visibility = View.VISIBLE
                promptTitle.text = resources.getText(R.string.mask_mode_title)
                promptSubtitle.text = resources.getText(if (this is MaskCalculatorView) R.string.mask_mode_calculator_hint_tutorial1 else R.string.mask_mode_weather_hint_tutorial1)
                promptButton1.visibility = View.GONE
                promptButton2.visibility = View.GONE

                // For the calculator the circle sits 100 dp from the left and 70 dp above the
                // screen bottom; otherwise it sits at (50 dp, 190 dp), with a 160 dp radius. At
                // density 3 on a 2400 px screen, the calculator's centre is (300, 2190) and its
                // radius is 480.
                val x = dpToPx(if (this is MaskCalculatorView) 100 else 50)
                val y = if (this is MaskCalculatorView) getScreenSize().y - dpToPx(70) else dpToPx(190)

                // A tap hides only the prompt and leaves the mode at tutorial1, so a full hold is
                // what moves on to tutorial2.
                promptView.hideOnTapEnabled = true
                promptView.setCircleClipRegion(Point(x.toInt(), y.toInt()), dpToPx(160).toInt())
                promptView.tapClosure = OnClickListener {
                    promptView.visibility = View.GONE
                }
            }
            Mode.tutorial2 -> {
                iconView.visibility = View.VISIBLE
                iconView.setImageDrawable(resources.getDrawable(R.drawable.ic_app_appearance_1))
                // No other branch sets the background colour, so it stays transparent after later
                // show calls on this view.
                backgroundColor = resources.getColor(R.color.transparent)

                contentView.visibility = View.GONE

                promptView.visibility = View.VISIBLE
                promptTitle.text = resources.getText(R.string.mask_mode_prompt_tutorial2)
                promptSubtitle.text = resources.getText(if (this is MaskCalculatorView) R.string.mask_mode_calculator_tutorial2 else R.string.mask_mode_weather_tutorial2)
                promptButton1.visibility = View.VISIBLE
                promptButton2.visibility = View.VISIBLE
                promptButton1.text = resources.getText(R.string.close)
                promptButton2.text = resources.getText(R.string.mask_mode_go_to_settings)
            }
            Mode.mask -> {
                promptView.visibility = View.GONE
                contentView.visibility = View.VISIBLE
            }
            Mode.firstPrompt -> {
                iconView.visibility = View.VISIBLE
                iconView.setImageDrawable(resources.getDrawable(R.drawable.ic_app_appearance_0))
                contentView.visibility = View.GONE

                promptView.visibility = View.VISIBLE
                promptTitle.text = resources.getText(R.string.app_appearance)
                promptSubtitle.text = resources.getText(R.string.app_appearance_first_prompt)
                promptButton1.text = resources.getText(R.string.app_appearance_try_it_now)
                promptButton2.text = resources.getText(R.string.app_appearance_not_now)
            }
        }
    }
}
