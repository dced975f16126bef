/*
 * Draws a progress bar: a white rounded track across the full width, then a cyan fill for
 * currentStep out of numberOfSteps.
 */
package com.mm.neopanicguard.neopg.registrationv2.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class CompleteView(context: Context?, aSet: AttributeSet?) : View(context, aSet) {
    private val paintLine = Paint()
    private val color = Color.WHITE

    var numberOfSteps = 4

    var currentStep = 2

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        paintLine.color = color
        paintLine.style = Paint.Style.FILL_AND_STROKE

        // The stroke is as thick as the view, so each line starts and ends height / 2 in to keep
        // the round caps inside.
        paintLine.strokeWidth = height.toFloat()

        paintLine.strokeCap = Paint.Cap.ROUND

        if (canvas != null) {
            canvas.drawLine(canvas.height / 2f, canvas.height / 2f, canvas.width - canvas.height / 2f, canvas.height / 2f, paintLine)

            paintLine.color = 0xFF0FC7E8.toInt()

            if (currentStep > 0) {
                val divider = (canvas.width.toFloat() / numberOfSteps)
                // Width 400, height 20, 4 steps, step 2: divider is 100, the round segment runs
                // from 10 to 100 and the square segment from 100 to 190. The square segment's cap
                // reaches 200, half the bar.
                canvas.drawLine(canvas.height / 2f, canvas.height / 2f, (divider * currentStep / 2f), canvas.height / 2f, paintLine)

                paintLine.strokeCap = Paint.Cap.SQUARE
                canvas.drawLine((divider * currentStep / 2f), canvas.height / 2f, (divider * currentStep) - canvas.height / 2f, canvas.height / 2f, paintLine)
            }

        }
    }
}
