/*
 * A calculator look-alike built on the mask overlay. It inflates the calculator layout, binds the
 * shared prompt views through the base init, and passes each key's label text with the display
 * TextView to MaskCalculatorViewModel. Holding the 0 key also drives the base hold timer.
 */
package com.mm.neopanicguard.neopg.mask

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.mm.neopanicguard.neopg.R

class MaskCalculatorView: BaseMaskView {

    /**
     * Each constructor calls init, so the view is fully wired once it is built.
     */
    constructor(context: Context): super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        init(context)
    }

    override fun init(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflation must come before super.init, which looks up the shared prompt ids inside this
        // layout.
        inflater.inflate(R.layout.mask_calculator_view, this)

        super.init(context)

        MaskCalculatorViewModel.getDisplayValue(findViewById(R.id.textViewDisplay))
        var array = arrayOf<TextView>(
                                            findViewById(R.id.textView_0),
                                            findViewById(R.id.textView_1),
                                            findViewById(R.id.textView_2),
                                            findViewById(R.id.textView_3),
                                            findViewById(R.id.textView_4),
                                            findViewById(R.id.textView_5),
                                            findViewById(R.id.textView_6),
                                            findViewById(R.id.textView_7),
                                            findViewById(R.id.textView_8),
                                            findViewById(R.id.textView_9),
                                            findViewById(R.id.textView_Dot)
                                                    )

        // Each listener reads its key's label at click time and sends that as the digit. The loop
        // variable is new on each pass, so every lambda keeps its own index.
        for (i in 0 until array.count()) {
            array[i].setOnClickListener{
                MaskCalculatorViewModel.appendDigit(findViewById(R.id.textViewDisplay), array[i].text.toString())
            }
        }

        var clearBtnsArray= arrayOf<TextView>(findViewById(R.id.textView_AC))
        clearBtnsArray[0].setOnClickListener{
            MaskCalculatorViewModel.onClear(findViewById(R.id.textViewDisplay))
        }

        var operationsArray= arrayOf<TextView>(
                findViewById(R.id.textView_Divide),
                findViewById(R.id.textView_Multiply),
                findViewById(R.id.textView_Subtract),
                findViewById(R.id.textView_Add),
                findViewById(R.id.textView_Result),
                findViewById(R.id.textView_ChangeSign),
                findViewById(R.id.textView_Percents)
        )

        // The only thing that tells the operations apart in the call is the key's label text.
        for (i in 0 until operationsArray.count()) {
            operationsArray[i].setOnClickListener{
                MaskCalculatorViewModel.operate(findViewById(R.id.textViewDisplay), operationsArray[i].text.toString())
            }
        }

        // Holding the 0 key runs the countdown that leaves the mask
        findViewById<TextView>(R.id.textView_0).setOnTouchListener { _, event ->
            when (event.action) {
                // A press starts the base three-second timer.
                MotionEvent.ACTION_DOWN -> {
                    onTouchStarted()
                }
                // Letting go before three seconds stops the timer, so a short tap never leaves the
                // mask.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    onTouchCancel()
                }
            }

            // Returning false lets the view's normal handling go on, so a tap still fires the
            // click listener above and enters a 0.
            false
        }
    }

    /**
     * Unlike show(Mode), this changes neither the shared mode nor the prompt views.
     */
    fun show() {
        this.visibility = View.VISIBLE
    }
}
