/*
 * Shows a multi-choice dialog in place of the normal dropdown and shows the checked items as one
 * comma-separated label. performClick opens the dialog over items and the selected array, and
 * onClick writes each check into that array. When the dialog closes, onCancel builds the label,
 * swaps in a one-item adapter and passes the array to the listener. setItems must run before the
 * spinner is tapped or the dialog closes, because items and listener are read with !!.
 */
package com.mm.neopanicguard.neopg.registrationv2.views

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner

/**
 * A Spinner-like [AppCompatSpinner] where selecting an element marks it as selected instead of
 * dismissing the dialog
 */
class MultiSpinner : AppCompatSpinner, DialogInterface.OnMultiChoiceClickListener,
    DialogInterface.OnCancelListener {

    private var items: List<String>? = null
    /**
     * Parallel to items by index; it is the same array passed to setItems, so checks made in the
     * dialog change the caller's array too.
     */
    private var selected = BooleanArray(0)
    private var listener: MultiSpinnerListener? = null
    /**
     * Label shown when nothing is checked. setItems fixes it from the state at setup time.
     */
    private var defaultText: String? = null

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    /**
     * `which` is the row index, so it indexes `selected` and `items` alike.
     */
    override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        if (isChecked)
            selected[which] = true
        else
            selected[which] = false
    }

    /**
     * Runs both on OK, since the positive button calls cancel, and on back or outside tap.
     * Example: items [A, B, C] with selected [true, false, true] gives "A, C".
     */
    override fun onCancel(dialog: DialogInterface?) {
        // User closed or cancelled the dialog here
        // Detect selected items and show them on UI
        val spinnerBuffer = StringBuffer()
        var someSelected = false
        for (i in items!!.indices) {
            if (selected[i]) {
                spinnerBuffer.append(items!![i]).append(", ")
                someSelected = true
            }
        }

        var spinnerText: String?
        if (someSelected) {
            // At least one item was selected
            spinnerText = spinnerBuffer.toString()
            // Strips the trailing ", " left by the last append.
            if (spinnerText.length > 2)
                spinnerText = spinnerText.substring(0, spinnerText.length - 2)
        } else {
            // Nothing was selected
            spinnerText = defaultText
        }

        // A one-element adapter makes the closed spinner show the joined label instead of a single
        // item.
        val adapter =
            ArrayAdapter(context, android.R.layout.simple_spinner_item, arrayOf<String?>(spinnerText))
        setAdapter(adapter)
        listener!!.onItemsSelected(selected)
    }

    /**
     * Replaces the platform dropdown, so items must already be set.
     */
    override fun performClick(): Boolean {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(context)
        builder.setMultiChoiceItems(items!!.toTypedArray<CharSequence>(), selected, this)
        builder.setPositiveButton(android.R.string.ok) { dialog, which -> dialog.cancel() }
        builder.setOnCancelListener(this)
        builder.show()
        return true
    }

    /**
     * defaultText is the first checked item, or the first item when none is checked. For selected
     * [false, true] it is items[1]. An empty items list throws here.
     */
    fun setItems(items: List<String>, selected: BooleanArray, listener: MultiSpinnerListener?) {
        this.items = items
        val indexOfFirstSelectedElement = selected.indexOfFirst { it }
        this.defaultText = items[if (indexOfFirstSelectedElement >= 0) indexOfFirstSelectedElement else 0]
        this.listener = listener
        this.selected = selected

        val adapter =
            ArrayAdapter(context, android.R.layout.simple_spinner_item, this.items!!)
        setAdapter(adapter)
    }

    interface MultiSpinnerListener {
        fun onItemsSelected(selected: BooleanArray)
    }
}
