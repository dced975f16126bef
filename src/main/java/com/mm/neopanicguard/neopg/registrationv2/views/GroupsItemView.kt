package com.mm.neopanicguard.neopg.registrationv2.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.mm.neopanicguard.neopg.R

/**
 * The "groups" row of the contact form: a title showing the chosen groups and a MultiSpinner
 * (R.id.spinner) that opens the group checklist. The owner fills the spinner with setItems and
 * keeps the title (R.id.textViewTitle) up to date. A tap anywhere on the row opens the checklist.
 */
class GroupsItemView : LinearLayout {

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
        inflater.inflate(R.layout.groups_item_view, this)
        // MultiSpinner.performClick shows the checklist; it needs setItems to have run first.
        setOnClickListener {
            findViewById<MultiSpinner>(R.id.spinner).performClick()
        }
    }
}
