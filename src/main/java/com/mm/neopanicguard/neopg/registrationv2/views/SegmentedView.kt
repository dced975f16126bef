/*
 * Shows up to three text Buttons from the segmented_view layout as a single-choice selector,
 * marking the chosen one by text colour and background. Selection lives in each button's
 * isSelected flag, which is set by the click listeners from init or by the selectedIndex setter.
 * updateButtonsColor restyles the buttons after each change. Clicks notify
 * selectionChangeListener, but the selectedIndex setter only restyles and sends no notification.
 * Which background the selected button gets depends on Session.ACCESS_TOKEN at the moment of
 * restyling.
 */
package com.mm.neopanicguard.neopg.registrationv2.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session

class SegmentedView : LinearLayout {
  interface SelectionChangeListener {
    fun onSelectionChanged(index: Int)
  }

  var selectionChangeListener: SelectionChangeListener? = null

  /**
   * Only toggles visibility. A button that becomes visible keeps its old colours until
   * updateButtonsColor next runs.
   */
  var numberOfButtons: Int = 2
    set(value) {
      field = value

      val buttons = arrayOf(
          findViewById<Button>(R.id.button1),
          findViewById<Button>(R.id.button2),
          findViewById<Button>(R.id.button3)
      )

      for (i in 0..2) {
        buttons[i].visibility = if (i < value) View.VISIBLE else View.GONE
      }
    }

  /**
   * The getter reads the buttons' isSelected flags rather than the stored field, returning -1 when
   * none of the first numberOfButtons is selected. The setter restyles but does not call
   * selectionChangeListener.
   */
  var selectedIndex: Int = 0
    get() {
      val buttons = arrayOf(
          findViewById<Button>(R.id.button1),
          findViewById<Button>(R.id.button2),
          findViewById<Button>(R.id.button3)
      )
      for (i in 0 until  numberOfButtons) {
        if (buttons[i].isSelected) return i
      }

      return -1
    }

    set(value) {
      field = value

      val buttons = arrayOf(
          findViewById<Button>(R.id.button1),
          findViewById<Button>(R.id.button2),
          findViewById<Button>(R.id.button3)
      )
      for (i in 0 until numberOfButtons) {
        buttons[i].isSelected = (i == field)
      }
      updateButtonsColor()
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
   * Requires at least two labels. A third is applied only when given, so otherwise button3 keeps
   * its earlier text.
   */
  fun setButtons(buttons: Array<String>){
    findViewById<Button>(R.id.button1).text = buttons[0]
    findViewById<Button>(R.id.button2).text = buttons[1]
    if (buttons.size > 2) {
      findViewById<Button>(R.id.button3).text = buttons[2]
    }
    updateButtonsColor()
  }

  /**
   * updateButtonsColor runs last and replaces the background of each of the first numberOfButtons
   * buttons. For example, with numberOfButtons 2, only button3 keeps res.
   */
  fun setButtonsBackground(res: Int) {
    findViewById<Button>(R.id.button1).setBackgroundResource(res)

    findViewById<Button>(R.id.button2).setBackgroundResource(res)

    findViewById<Button>(R.id.button3).setBackgroundResource(res)

    updateButtonsColor()
  }




  /**
   * Sets each image as the left compound drawable of button1 and button2 and replaces their text
   * with fixed labels. Unlike setButtons, no restyle follows.
   */
  fun setImages(images: Array<Int>){
    findViewById<Button>(R.id.button1).setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this.context,images[0]),
        null, null, null)
    findViewById<Button>(R.id.button1).text = "1"

    findViewById<Button>(R.id.button2).setCompoundDrawablesWithIntrinsicBounds(this.context.getDrawable(images[1]),
        null, null, null)
    findViewById<Button>(R.id.button2).text = "2"
  }

  fun updateButtonsColor() {
    val buttons = arrayOf(
        findViewById<Button>(R.id.button1),
        findViewById<Button>(R.id.button2),
        findViewById<Button>(R.id.button3)
    )
    // Only the first numberOfButtons buttons are restyled; hidden ones keep whatever colours and
    // background they had.
    for (i in 0 until numberOfButtons) {
      val selected = buttons[i].isSelected
      buttons[i].setTextColor(buttons[i].resources.getColor(if (selected) R.color.login_button_text_color else R.color.login_button_text_color_inverted))
      // Selected buttons get primary_button_selector when Session.ACCESS_TOKEN is non-null and
      // login_button_selector otherwise. Unselected buttons lose their background entirely.
      if (selected) {
        buttons[i].background =
            buttons[i].context.getDrawable(if (Session.ACCESS_TOKEN != null) R.drawable.primary_button_selector else R.drawable.login_button_selector)
      } else {
        buttons[i].background = null
      }
    }
  }

  /**
   * Initializes the segmented button from the XML layout.
   */
  private fun init(context: Context) {
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    inflater.inflate(R.layout.segmented_view, this, true)

    // Button1 starts selected and is styled at once, so the first render already shows index 0 as
    // chosen.
    findViewById<Button>(R.id.button1).isSelected = true
    updateButtonsColor()

    findViewById<Button>(R.id.button1).setOnClickListener {
      findViewById<Button>(R.id.button1).isSelected = true
      findViewById<Button>(R.id.button2).isSelected = false
      findViewById<Button>(R.id.button3).isSelected = false
      // The listener runs before restyling. Code in onSelectionChanged already sees the new index
      // through selectedIndex, but the buttons still show the previous colours and backgrounds.
      selectionChangeListener?.onSelectionChanged(0)
      updateButtonsColor()
    }

    findViewById<Button>(R.id.button2).setOnClickListener {
      findViewById<Button>(R.id.button1).isSelected = false
      findViewById<Button>(R.id.button2).isSelected = true
      findViewById<Button>(R.id.button3).isSelected = false
      selectionChangeListener?.onSelectionChanged(1)
      updateButtonsColor()
    }

    findViewById<Button>(R.id.button3).setOnClickListener {
      findViewById<Button>(R.id.button1).isSelected = false
      findViewById<Button>(R.id.button2).isSelected = false
      findViewById<Button>(R.id.button3).isSelected = true
      selectionChangeListener?.onSelectionChanged(2)
      updateButtonsColor()
    }
  }
}
