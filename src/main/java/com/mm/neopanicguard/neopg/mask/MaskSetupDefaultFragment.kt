/*
 * Lets the user pick one of the launcher icon variants from rows that each hold a radio button,
 * then applies the choice. Four rows are always used, and four more only when at least one
 * ic_launcher_5 to ic_launcher_8 drawable exists. A row's position in the list doubles as its
 * index in AlternativeIcon.entries, both when the active icon is pre-checked and when submit looks
 * up the chosen entry. Clicking a row only updates the local selection; nothing is applied until
 * submit.
 */
package com.mm.neopanicguard.neopg.mask

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.view.SquareImageView

class MaskSetupDefaultFragment : Fragment(R.layout.fragment_mask_setup_default) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val imageViewsContainerList = arrayListOf<ViewGroup>(
            requireView().findViewById<LinearLayout>(R.id.linearLayoutIcon1),
            requireView().findViewById<LinearLayout>(R.id.linearLayoutIcon2),
            requireView().findViewById<LinearLayout>(R.id.linearLayoutIcon3),
            requireView().findViewById<LinearLayout>(R.id.linearLayoutIcon4)
        )
        // Position of the checked row, shared by the click listeners and the submit handler. It is
        // replaced right away by the active icon's index.
        var currentlyOpenImageView = -1

        // getIdentifier returns 0 for a drawable name that is not in the package.
        val extraIconIds = (5..8).map { index ->
            resources.getIdentifier("ic_launcher_$index", "drawable", requireContext().packageName)
        }
        if (extraIconIds.any { it != 0 }) {
            val extraIconContainers = arrayOf<ViewGroup>(
                view.findViewById<LinearLayout>(R.id.linearLayoutIcon5),
                view.findViewById<LinearLayout>(R.id.linearLayoutIcon6),
                view.findViewById<LinearLayout>(R.id.linearLayoutIcon7),
                view.findViewById<LinearLayout>(R.id.linearLayoutIcon8)
            )
            for (i in 0..3) {
                // The image goes to the first SquareImageView child of each extra row, in the same
                // order as the ids.
                extraIconContainers[i]
                    .children
                    .firstNotNullOfOrNull { it as? SquareImageView }
                    ?.setImageResource(extraIconIds[i])
            }

            imageViewsContainerList.addAll(extraIconContainers)
        } else
            requireView().findViewById<LinearLayout>(R.id.linearLayoutExtraIcons).visibility = View.GONE

        val currentActiveAlternativeIcon = AppAppearanceManager.getActiveAlternativeIcon()
        currentlyOpenImageView = AppAppearanceManager.AlternativeIcon.entries.indexOf(currentActiveAlternativeIcon)
        // Only indices below 8 are pre-checked here; any other index leaves every row unchecked on
        // this screen.
        if (currentlyOpenImageView < 8)
            (imageViewsContainerList[currentlyOpenImageView]
                .children
                .find { it is RadioButton } as RadioButton).isChecked = true

        for (clickableContent in imageViewsContainerList) {
            clickableContent.setOnClickListener {
                // Single selection is kept by hand: every radio button is cleared before the
                // clicked row's button is checked.
                imageViewsContainerList.forEach {
                    (it.children.find { child -> child is RadioButton } as RadioButton).isChecked = false
                }
                ((it as ViewGroup)
                    .children
                    .find { child -> child is RadioButton } as RadioButton)
                    .isChecked = true
                currentlyOpenImageView = imageViewsContainerList.indexOf(it)
            }
        }

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // Uses the last clicked row, or the active icon's index if no row was clicked.
            val activeAlternativeIcon = AppAppearanceManager.AlternativeIcon.entries[currentlyOpenImageView]
            AppAppearanceManager.setActiveAlternativeIcon(activeAlternativeIcon, requireActivity())
        }
    }
}
