/*
 * Shows up to three image buttons from the segmented_image_view layout as a single-choice
 * selector. The selected button's drawable is tinted main_tint_color and the others white.
 * Selection lives in each button's isSelected flag. The click listeners set in init and the
 * selectedIndex setter both set those flags, call updateButtons to retint, then pass the new index
 * to selectionChangeListener. numberOfButtons hides trailing buttons and also bounds which buttons
 * selectedIndex reads and writes; every constructor runs init first so the buttons exist before
 * any member uses them.
 */
package com.mm.neopanicguard.neopg.registrationv2.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import com.google.android.material.imageview.ShapeableImageView
import com.mm.neopanicguard.neopg.R

class SegmentedImageView : LinearLayout {
    interface SelectionChangeListener {
        fun onSelectionChanged(index: Int)
    }

    /**
     * Buttons at index value or above become GONE and the rest VISIBLE; for example 2 shows
     * button1 and button2 and hides button3. Selection flags and tints are left unchanged.
     */
    var numberOfButtons: Int = 2
        set(value) {
            field = value

            val buttons = arrayOf(
                findViewById<ShapeableImageView>(R.id.button1),
                findViewById<ShapeableImageView>(R.id.button2),
                findViewById<ShapeableImageView>(R.id.button3)
                )

            for (i in 0..2) {
                buttons[i].visibility = if (i < value) View.VISIBLE else View.GONE
            }
        }

    var selectionChangeListener: SelectionChangeListener? = null

    /**
     * The getter ignores the stored field and returns the first of the first numberOfButtons
     * buttons whose isSelected is true, or -1 if none is. The setter selects only the button at
     * value, so an index outside 0 until numberOfButtons leaves every visible button unselected,
     * and it notifies the listener even when the index is unchanged.
     */
    var selectedIndex: Int = 0
      get() {
        val buttons = arrayOf(
            findViewById<ShapeableImageView>(R.id.button1),
            findViewById<ShapeableImageView>(R.id.button2),
            findViewById<ShapeableImageView>(R.id.button3)
        )
        for (i in 0 until  numberOfButtons) {
          if (buttons[i].isSelected) return i
        }

        return -1
      }

      set(value) {
        field = value

        val buttons = arrayOf(
            findViewById<ShapeableImageView>(R.id.button1),
            findViewById<ShapeableImageView>(R.id.button2),
            findViewById<ShapeableImageView>(R.id.button3)
        )
        for (i in 0 until numberOfButtons) {
          buttons[i].isSelected = (i == field)
        }
        updateButtons()
        selectionChangeListener?.onSelectionChanged(field)
      }

    constructor(context: Context): super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        init(context)
    }

    /**
     * Expects at least two resource ids, and only the first two are applied. Retinting follows so
     * the new drawables match the current selection.
     */
    fun setImages(images: Array<Int>) {
      findViewById<ShapeableImageView>(R.id.button1).setImageDrawable(AppCompatResources.getDrawable(context,
          images[0]))
      findViewById<ShapeableImageView>(R.id.button2).setImageDrawable(AppCompatResources.getDrawable(context, images[1]))
      updateButtons()
    }

  /**
   * Initializes the segmented button from the XML layout.
   */
    private fun init(context: Context) {
      val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
      // Inflating with attachToRoot true adds the layout's children to this LinearLayout, which is
      // what lets the findViewById lookups below resolve.
      inflater.inflate(R.layout.segmented_image_view, this, true)

      // Button1 starts selected, so selectedIndex reads 0 before any click.
      findViewById<ShapeableImageView>(R.id.button1).isSelected = true

      findViewById<ShapeableImageView>(R.id.button1).setOnClickListener {
        findViewById<ShapeableImageView>(R.id.button1).isSelected = true
        findViewById<ShapeableImageView>(R.id.button2).isSelected = false
        findViewById<ShapeableImageView>(R.id.button3).isSelected = false
        updateButtons()
        selectionChangeListener?.onSelectionChanged(0)
      }

      findViewById<ShapeableImageView>(R.id.button2).setOnClickListener {
        findViewById<ShapeableImageView>(R.id.button1).isSelected = false
        findViewById<ShapeableImageView>(R.id.button2).isSelected = true
        findViewById<ShapeableImageView>(R.id.button3).isSelected = false
        updateButtons()
        selectionChangeListener?.onSelectionChanged(1)
      }

      findViewById<ShapeableImageView>(R.id.button3).setOnClickListener {
        findViewById<ShapeableImageView>(R.id.button1).isSelected = false
        findViewById<ShapeableImageView>(R.id.button2).isSelected = false
        findViewById<ShapeableImageView>(R.id.button3).isSelected = true
        updateButtons()
        selectionChangeListener?.onSelectionChanged(2)
      }

      updateButtons()
    }

    /**
     * Runs over all three buttons regardless of numberOfButtons. SRC_IN paints the tint colour
     * over the drawable's opaque area while keeping its alpha shape. A button with no drawable is
     * skipped by the null-safe call.
     */
    fun updateButtons() {
      arrayOf(
        findViewById<ShapeableImageView>(R.id.button1),
        findViewById<ShapeableImageView>(R.id.button2),
        findViewById<ShapeableImageView>(R.id.button3)
      ).forEach {
        val d = it.drawable
        d?.setColorFilter(if (it.isSelected) resources.getColor(R.color.main_tint_color) else resources.getColor(R.color.white), PorterDuff.Mode.SRC_IN)
        }
    }
}
