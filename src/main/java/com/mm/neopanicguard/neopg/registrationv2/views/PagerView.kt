/*
 * Draws a page indicator as a centred horizontal row: one dot per page, with a longer bar at
 * currentPage. Setting currentPage redraws the view. Sizes come from dp values converted with the
 * system display density.
 */
package com.mm.neopanicguard.neopg.registrationv2.views

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class PagerView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * The setter triggers a redraw so the bar moves at once.
     */
    var currentPage: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Has no setter, so a new count shows only on the next draw.
     */
    var totalPages: Int = 5

    private val paintLine = Paint()

    var color: Int = Color.BLACK

    /**
     * Uses the system density, not this view's resources.
     */
    fun dpToPx(dp: Int): Float = dp * Resources.getSystem().displayMetrics.density

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val width15 = dpToPx(15)
        val width10 = dpToPx(10)
        val width5 = dpToPx(5)
        // Used to centre the row: the span from the first shape's start to the last one's end. With
        // density 2, 5 pages and page 0: (10 + 20) * 4 + 20 * 2 = 160 px; on the last page the bar
        // ends the row, (10 + 20) * 4 + 30 = 150 px.
        var currentTotalWidth = (width5 + width10) * (totalPages - 1) +
                if (currentPage == totalPages - 1) width15 else width10 * 2
        var currentX = (width - currentTotalWidth) / 2f
        paintLine.color = color
        paintLine.style = Paint.Style.FILL_AND_STROKE
        // The round cap and 5 dp stroke turn a 1 px line into a dot about 5 dp wide. The caps
        // reach half a stroke past each end, which the centring sum leaves out.
        paintLine.strokeWidth = width5
        paintLine.strokeCap = Paint.Cap.ROUND
        for (i in 0 until totalPages) {
            if (canvas != null) {
                // The current page draws a 15 dp bar and then advances 35 dp. Other pages draw a
                // dot and advance 15 dp.
                if (i == currentPage) {
                    canvas.drawLine(currentX, canvas.height / 2f, currentX + width15, canvas.height / 2f, paintLine)
                    currentX += width15 + width10 + width10
                } else {
                    canvas.drawLine(currentX, canvas.height / 2f, currentX + 1, canvas.height / 2f, paintLine)
                    currentX += width5 + width10
                }
            }
        }
    }

}
