package com.mm.neopanicguard.neopg.registrationv2.settings.profile

import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.BioAboutYouFragment
import com.mm.neopanicguard.neopg.registrationv2.views.BioItemView

/**
 * Copies the chosen spinner text into the bio item. The position is ignored.
 */
class DropdownSpinnerBlock(private val itemView: BioItemView): BioAboutYouFragment.SpinnerBlock {
    override fun setText(itemFromSpinner: String, position: Int) {
        itemView.value = itemFromSpinner
    }
}
