package com.mm.neopanicguard.neopg.registrationv2.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.mm.neopanicguard.neopg.R

/**
 * One pick-from-a-list row of the bio and profile screens: a title (R.id.textViewTitle) that
 * shows the chosen entry and a spinner (R.id.spinner) holding the entries. The owner gives the
 * spinner its adapter and listener. A tap anywhere on the row opens the spinner.
 */
class BioItemView : LinearLayout {

    /**
     * The chosen entry; setting it also shows it in the title. Empty until something is chosen.
     */
    var value: String = ""
        set(value) {
            field = value
            findViewById<TextView>(R.id.textViewTitle).text = value
        }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    private fun init(context: Context) {
        orientation = VERTICAL
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.bio_item_view, this)
        setOnClickListener {
            findViewById<Spinner>(R.id.spinner).performClick()
        }
    }
}
