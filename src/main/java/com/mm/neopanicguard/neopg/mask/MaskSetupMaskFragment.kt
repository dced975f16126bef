/*
 * Previews the two disguise masks, calculator and weather, through a two-segment picker and
 * installs the chosen one. Segment i corresponds to AlternativeIcon.entries[8 + i], so the picker
 * starts on the active mask only when the active icon index is above 7. Submitting removes the
 * current mask, initialises the weather model, adds an overlay for the chosen icon and shows it in
 * tutorial0 mode.
 */
package com.mm.neopanicguard.neopg.mask

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.mask.weather.MaskWeatherViewModel
import com.mm.neopanicguard.neopg.registrationv2.views.SegmentedImageView

class MaskSetupMaskFragment : Fragment(R.layout.fragment_mask_setup_mask) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The image order here sets the segment order: 0 is calculator and 1 is weather.
        val segmentedView = requireView().findViewById<SegmentedImageView>(R.id.segmentedView)
        segmentedView.setImages(
            arrayOf(
                R.drawable.ic_calculator_icon,
                R.drawable.ic_weather_icon
            )
        )

        val currentActiveAlternativeIcon = AppAppearanceManager.getActiveAlternativeIcon()
        val currentSelectedIndex = AppAppearanceManager.AlternativeIcon.entries.indexOf(currentActiveAlternativeIcon)

        segmentedView.selectionChangeListener = object : SegmentedImageView.SelectionChangeListener {
            override fun onSelectionChanged(selectedIndex: Int) {
                // Index 0 shows the calculator previews; any other index shows the weather ones.
                return if (selectedIndex == 0) {
                    requireView().findViewById<ImageView>(R.id.imageViewMaskSmallPreview).setImageResource(
                        R.drawable.ic_mask_calculator_icon_image
                    )
                    requireView().findViewById<ImageView>(R.id.imageViewMaskLargePreview).setImageResource(
                        R.drawable.ic_mask_calculator_preview
                    )
                } else {
                    requireView().findViewById<ImageView>(R.id.imageViewMaskSmallPreview).setImageResource(
                        R.drawable.ic_mask_weather_icon_image
                    )
                    requireView().findViewById<ImageView>(R.id.imageViewMaskLargePreview).setImageResource(
                        R.drawable.ic_mask_weather_preview
                    )
                }
            }
        }

        if (currentSelectedIndex > 7) {
            // For example, an active index of 9 selects segment 1.
            requireView().findViewById<SegmentedImageView>(R.id.segmentedView).selectedIndex = currentSelectedIndex - 8
        }

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            AppAppearanceManager.removeMaskFromActivity(requireActivity())

            // Initialised whichever mask is chosen, before the overlay is created.
            MaskWeatherViewModel.init(requireContext())
            // Read from the view at click time, so a selection changed after setup is used.
            // Segment 0 maps to entries[8].
            val activeAlternativeIcon = AppAppearanceManager.AlternativeIcon.entries[8 + requireView().findViewById<SegmentedImageView>(R.id.segmentedView).selectedIndex]
            val overlayView = AppAppearanceManager.addMaskToActivity(requireActivity(), activeAlternativeIcon)
            overlayView.show(BaseMaskView.Mode.tutorial0)
        }
    }
}
