/*
 * Mirrors the selected spinner entry into a TextView and forwards it, with its position, to a
 * SpinnerBlock.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.profile

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.BioAboutYouFragment

class SpinnerItemSelectedListener(
    private val textView: TextView,
    private val items: List<String>,
    private val viewStateBlock: BioAboutYouFragment.SpinnerBlock,
): AdapterView.OnItemSelectedListener {
    /**
     * Clearing the selection leaves the text and the block unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // items must line up with the adapter's positions; an index past its end throws.
        textView.text = items[position]
        viewStateBlock.setText(items[position], position)
    }
}
