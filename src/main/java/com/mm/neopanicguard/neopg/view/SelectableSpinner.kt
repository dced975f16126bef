/*
 * A spinner that also notifies its item-selected listener when the position being set is already
 * selected. Both setSelection overloads compare positions before calling super and then call
 * onItemSelectedListener themselves on a match.
 */
package com.mm.neopanicguard.neopg.view

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterView

import androidx.appcompat.widget.AppCompatSpinner

class SelectableSpinner : AppCompatSpinner {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    var listener: AdapterView.OnItemSelectedListener? = null

    // Re-selecting the current position still notifies the item-selected listener
    override fun setSelection(position: Int, animate: Boolean) {
        // This must be read before super runs, because super changes selectedItemPosition.
        val sameSelected = position == selectedItemPosition
        super.setSelection(position, animate)
        if (sameSelected && onItemSelectedListener != null)
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
    }

    /**
     * This overload uses the same rule as the two-argument version, without the animate flag.
     */
    override fun setSelection(position: Int) {
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        if (sameSelected && onItemSelectedListener != null)
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
    }
}
