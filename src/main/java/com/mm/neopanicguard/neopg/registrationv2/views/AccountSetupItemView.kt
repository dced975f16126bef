package com.mm.neopanicguard.neopg.registrationv2.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mm.neopanicguard.neopg.R

/**
 * One row of a setup checklist (account setup steps, family member slots): a tick box and a
 * title. A completed row shows the tick; the current row, the one to do next, is shown in bold
 * and full strength, the others faded.
 */
class AccountSetupItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val imageViewCheck: ImageView
    private val textViewTitle: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)

        LayoutInflater.from(context).inflate(R.layout.account_setup_item_view, this, true)
        imageViewCheck = findViewById(R.id.imageViewCheck)
        textViewTitle = findViewById(R.id.textViewTitle)
        setCurrent(false)
    }

    fun setTitle(title: String) {
        textViewTitle.text = title
    }

    fun setCompleted(completed: Boolean) {
        imageViewCheck.setImageResource(if (completed) R.drawable.ic_check_filled_tick_only else R.drawable.ic_check_empty)
    }

    fun setCurrent(current: Boolean) {
        textViewTitle.setTypeface(null, if (current) Typeface.BOLD else Typeface.NORMAL)
        alpha = if (current) 1f else 0.6f
    }
}
