/*
 * A SeekBar whose thumb is a bitmap of an inflated layout showing the current value. A float
 * converter shows one decimal; otherwise an optional integer converter is used, or the raw
 * progress. The class registers its own change listener with the platform, redraws the thumb on
 * every progress change, and forwards events to seekBarChangeListener. Setting either converter
 * redraws the thumb at once.
 */
package com.mm.neopanicguard.neopg.registrationv2.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import com.mm.neopanicguard.neopg.R

class SeekBarWithValue : AppCompatSeekBar {

    /**
     * Offscreen view that is reused, and rewritten, for every thumb render.
     */
    private lateinit var thumbView: View
    /**
     * Redraws with the current progress. During drags the float converter wins whenever it is set.
     */
    var valueConverter: ValueConverter? = null
        set(v) {
            field = v
            thumb = getThumb(progress)
        }
    var floatValueConverter: FloatValueConverter? = null
         set(v) {
        field = v
        thumb = getFloatThumb(progress)
    }

    /**
     * Receives events forwarded by the internal listener.
     */
    var seekBarChangeListener: OnSeekBarChangeListener? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context)
    }

    private fun init(context: Context) {
        thumbView =
            LayoutInflater.from(context).inflate(R.layout.layout_seekbar_thumb, null, false)
        // No converter can be set yet while the object is being built, so this always draws the
        // integer thumb at 0.
        if (floatValueConverter != null)
            thumb = getFloatThumb(0)
        else
            thumb = getThumb(0)

        // `super.` is needed because this class's override only stores the listener. This internal
        // listener is the only one the platform calls.
        super.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                if (floatValueConverter != null)
                    seekBar.thumb = getFloatThumb(progress)
                else
                seekBar.thumb = getThumb(progress)
                seekBarChangeListener?.onProgressChanged(seekBar, progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seekBarChangeListener?.onStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seekBarChangeListener?.onStopTrackingTouch(seekBar)
            }
        })
    }


    /**
     * Sets the text, measures at natural size, and draws into a bitmap of exactly that size.
     * Example: a converter mapping 3 to 30 shows "30".
     */
    fun getThumb(pValue: Int): Drawable {
        val progress: Int = if (valueConverter != null) {
            valueConverter?.convertValue(pValue) ?: pValue
        } else {
            pValue
        }
        (thumbView.findViewById<View>(R.id.tvProgress) as TextView).text = progress.toString()
        thumbView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val canvasBitmap = Bitmap.createBitmap(
            thumbView.measuredWidth, thumbView.measuredHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(canvasBitmap)
        thumbView.layout(
            0, 0,
            thumbView.measuredWidth, thumbView.measuredHeight
        )
        thumbView.draw(canvas)
        return BitmapDrawable(resources, canvasBitmap)
    }

    /**
     * Uses the default locale, so 2.5 with one decimal reads "2.5" or "2,5".
     */
    fun format(value: Float, decimalPlaces: Int): String {
        return String.format("%." + decimalPlaces + "f", value)
    }
    fun getFloatThumb(pValue: Int): Drawable {
        var value: Float = pValue.toFloat()
        if (floatValueConverter != null) {
            // The converter returns a non-null Float, so the converted value replaces raw
            // progress.
            value = floatValueConverter?.convertValue(pValue)!!
        }
        (thumbView.findViewById<View>(R.id.tvProgress) as TextView).text = format(value, 1)
        thumbView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val canvasBitmap = Bitmap.createBitmap(
            thumbView.measuredWidth, thumbView.measuredHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(canvasBitmap)
        thumbView.layout(
            0, 0,
            thumbView.measuredWidth, thumbView.measuredHeight
        )
        thumbView.draw(canvas)
        return BitmapDrawable(resources, canvasBitmap)
    }

    interface ValueConverter {
        fun convertValue(pValue: Int): Int
    }

    interface FloatValueConverter {
        fun convertValue(pValue: Int): Float
    }

    /**
     * Stores the listener instead of registering it, so the thumb redraw always runs first.
     */
    override fun setOnSeekBarChangeListener(l: OnSeekBarChangeListener?) {
        seekBarChangeListener = l
    }
}
