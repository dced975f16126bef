/*
 * Caps a RecyclerView's measured height at 250dp by swapping in its own height spec during
 * measurement.
 */
package com.mm.neopanicguard.neopg.registrationv2.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class HeightConstrainedRecyclerView : RecyclerView {
    private fun dpToPx(dp: Int): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // limit the height to at most 250dp
        val heightSpec = View.MeasureSpec.makeMeasureSpec(dpToPx(250).toInt(), View.MeasureSpec.AT_MOST)
        // The parent's height spec is dropped entirely; at density 3 the limit passed on is 750px.
        super.onMeasure(widthSpec, heightSpec)
    }
}
