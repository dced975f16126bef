/*
 * Builds a vertical stack of ExpandableButton children, one for each feature that the cached
 * session settings turn on, and animates the stack open and shut with a stagger between buttons.
 * Each child's tag holds its ButtonType. That tag drives both the click dispatch to the listeners
 * the caller assigns and the lookup getters. A tap on any child runs its listener and then
 * collapses the stack. Collapse fades and slides the buttons, and a Timer then hides the whole
 * view; expand cancels that timer before showing the view again.
 */
package com.mm.neopanicguard.neopg.registrationv2.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.util.Utils
import java.util.Timer
import java.util.TimerTask

class DropDownView : LinearLayout {
    enum class ButtonType(val value: Int ) {
        ghostMode(0),
        checkin(1),
        shareLocation(2),
        chat(3)
    }

    /**
     * Every ButtonType has an entry here, so the non-null assertion in createButton cannot fail
     * for any enum value.
     */
    val titles = mapOf(
        ButtonType.ghostMode to R.string.ghost_mode,
        ButtonType.checkin to R.string.check_in,
        ButtonType.shareLocation to R.string.share_live_location,
        ButtonType.chat to R.string.chat
    )

    /**
     * Filled once in init in the order ghost mode, share location, check-in, chat, with only the
     * features the settings enable; this is also the top-to-bottom order of the child views.
     */
    var buttons = mutableListOf<ExpandableButton>()
    /**
     * Starts true, but init ends with collapse, which sets it to false; it stays true only in the
     * layout editor, where init returns early.
     */
    var expanded = true
    /**
     * Delay in milliseconds between the start of one button's animation and the next.
     */
    private val step = 150L
    /**
     * Holds the pending task that hides the whole view after a collapse; expand and detaching
     * cancel it.
     */
    private var collapseTimer: Timer? = null

    /**
     * These are read at click time, so they may be assigned after construction; if one is null,
     * tapping its button still collapses the stack.
     */
    var ghostModeClosure: View.OnClickListener? = null
    var checkinClosure: View.OnClickListener? = null
    var shareLocationClosure: View.OnClickListener? = null
    var chatClosure: View.OnClickListener? = null

    constructor(context: Context) : super(context) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    /**
     * Returns null when the chat feature was off at construction, since no child carries that tag;
     * the other three getters work the same way.
     */
    val chatButton: ExpandableButton? get() {
        return buttons.filter { it.tag == ButtonType.chat }.firstOrNull()
    }

    val ghostModeButton: ExpandableButton? get() {
        return buttons.filter { it.tag == ButtonType.ghostMode }.firstOrNull()
    }

    val checkinButton: ExpandableButton? get() {
        return buttons.filter { it.tag == ButtonType.checkin }.firstOrNull()
    }

    val shareLiveLocationButton: ExpandableButton? get() {
        return buttons.filter { it.tag == ButtonType.shareLocation }.firstOrNull()
    }

    /**
     * Cancelling here stops a pending hide from being posted after the view has left the window.
     */
    override fun onDetachedFromWindow() {
        collapseTimer?.cancel()
        super.onDetachedFromWindow()
    }

    private fun init(context: Context) {
        if (isInEditMode)
            return

        orientation = VERTICAL

        // setup buttons
        if (Session.getInstance().settingsData.ghostModeEnabled) {
            val button = createButton(R.drawable.ic_gost_mode_icon, ButtonType.ghostMode)
            buttons.add(button)
        }

        if (Session.getInstance().settingsData.disableLocationSharing == false) {
            val button = createButton(R.drawable.ic_share_location, ButtonType.shareLocation)
            buttons.add(button)
        }

        if (Session.getInstance().settingsData.enableCheckins) {
            val button = createButton(R.drawable.ic_check_in_button, ButtonType.checkin)
            buttons.add(button)
        }

        if (Session.getInstance().settingsData.chatEnabled) {
            val button = createButton(R.drawable.ic_chat_icon_black, ButtonType.chat)
            buttons.add(button)
        }
        // add buttons to the view
        for (button in buttons) {
            // Clipping is turned off on each button so the 6dp elevation shadows set in
            // ExpandableButton.setup can draw into the 4dp/8dp padding instead of being cut at the
            // bounds.
            addView(button)
            button.clipToPadding = false
            button.clipChildren = false
            button.setPadding(
                Utils.dpToPx(4, context),
                Utils.dpToPx(4, context),
                Utils.dpToPx(4, context),
                Utils.dpToPx(8, context)
            )
        }

        // collapse the view
        collapse()
    }


    /**
     * The listener picks the caller action by the captured buttonType and then always calls
     * collapse, whichever action ran.
     */
    fun createButton(image: Int, buttonType: ButtonType): ExpandableButton {
        val button = ExpandableButton(context)
        button.tag = buttonType

        val title = titles[buttonType]!!
        button.setup(title, image, expandedWidth = 100, clickListener = object: OnClickListener{
            override fun onClick(v: View) {
                when (buttonType) {
                    ButtonType.ghostMode -> {
                        ghostModeClosure?.onClick(v)
                    }
                    ButtonType.checkin -> {
                        checkinClosure?.onClick(v)
                    }
                    ButtonType.shareLocation -> {
                        shareLocationClosure?.onClick(v)
                    }
                    ButtonType.chat -> {
                        chatClosure?.onClick(v)
                    }
                    else -> {
                        print("unknown button type")
                    }
                }
                collapse()
            }
        })

        return button
    }
    /**
     * Runs over the buttons in reverse, so the bottom button starts at 0 ms and each one above it
     * starts 150 ms later; with four buttons the delays are 0, 150, 300 and 450, and the hide task
     * fires at 600 ms.
     */
    fun collapse() {
        var timeDelay = 0L
        val buttons = buttons.reversed()
        for (button in buttons) {
            // Before the first layout the height is 0, so the collapse called from init only fades
            // the buttons without moving them.
            ViewCompat.animate(button).translationY(-(button.height / 2).toFloat()).setStartDelay(timeDelay).start()
            ViewCompat.animate(button).alpha(0F).setStartDelay(timeDelay).start()
            timeDelay += step
        }

        // The earlier timer is replaced so that only the latest collapse can hide the view.
        collapseTimer?.cancel()
        val timer = Timer()
        collapseTimer = timer
        timer.schedule(object: TimerTask() {
            override fun run() {
                // Cancelling from inside run ends this one-shot timer's background thread.
                timer.cancel()
                // The timer thread may not touch the view; the change runs on the UI thread.
                post { if (!expanded) visibility = INVISIBLE }
            }
        }, timeDelay)

        // This is set before the timer can fire, so the posted check sees false unless expand runs
        // first.
        expanded = false
    }

    /**
     * Reverses the collapse stagger. With four buttons the reversed loop starts the bottom button
     * at 600 ms and counts down to 150 ms for the top one, so the top button appears first.
     */
    fun expand() {
        collapseTimer?.cancel()
        collapseTimer = null
        visibility = VISIBLE

        var timeDelay = step * buttons.size
        val buttons = buttons.reversed()
        for (button in buttons) {
            ViewCompat.animate(button).translationY(0F).setStartDelay(timeDelay).start()
            ViewCompat.animate(button).alpha(1F).setStartDelay(timeDelay).start()
            button.visibility = VISIBLE
            timeDelay -= step
        }

        expanded = true
    }

    fun switchState() {
        if (expanded) {
            collapse()
        } else {
            expand()
        }
    }

    /**
     * True when at least one feature setting was on when the view was built.
     */
    fun hasAnyFeatureEnabled(): Boolean {
        return buttons.size > 0
    }
}
