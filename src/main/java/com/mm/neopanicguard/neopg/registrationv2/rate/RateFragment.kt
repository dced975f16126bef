/*
 * Shows a five-star rating screen whose title has the app name inserted. Tapping a star selects it
 * and every star before it. On next, four or five stars open the app's Play Store page and close
 * the activity; fewer stars push RateSubmitReportFragment, passing the star count in the "rate"
 * argument. Skip closes the activity without rating.
 */
package com.mm.neopanicguard.neopg.registrationv2.rate

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.mm.neopanicguard.neopg.R

class RateFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tvSkip).setOnClickListener {
            requireActivity().finish()
        }

        // title text
        var s = requireView().findViewById<TextView>(R.id.titleLabel).text.toString()
        // The layout text carries a "{brandname}" placeholder, which is replaced with the app name
        // at runtime.
        s = s.replace("{brandname}", resources.getString(R.string.app_name))
        requireView().findViewById<TextView>(R.id.titleLabel).setText(s)

        val buttons = arrayListOf<Button>(
            requireView().findViewById<Button>(R.id.rateStar1),
            requireView().findViewById<Button>(R.id.rateStar2),
            requireView().findViewById<Button>(R.id.rateStar3),
            requireView().findViewById<Button>(R.id.rateStar4),
            requireView().findViewById<Button>(R.id.rateStar5)
        )
        for(btn in buttons) {
            btn.setOnClickListener {
                // Stars are selected cumulatively: tapping the third star (index 2) selects stars
                // 0 to 2 and clears stars 3 and 4, so the selected count is always the tapped
                // index plus one.
                val index = buttons.indexOf(it)
                for(i in 0 .. buttons.size-1) {
                    buttons[i].isSelected = i <= index
                }
            }
        }

        requireView().findViewById<Button>(R.id.nextButton).setOnClickListener {

            val selectedButtons = buttons.filter { it.isSelected }
            // Counts 4 and 5 go to the store, while 0 to 3 go to the report form; the count is 0
            // if no star was tapped.
            if(selectedButtons.size > 3) {
                // launch play store
                requireActivity().startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireActivity().packageName))
                )

                // close
                requireActivity().finish()

            } else {
                // go to submit report screen
                val form = RateSubmitReportFragment().apply { arguments = Bundle().apply { putInt("rate", selectedButtons.size) } }
                // The form is added on top of the rating screen with a back-stack entry, so the
                // form's back button can pop back to the stars.
                requireActivity().supportFragmentManager.beginTransaction().add(R.id.rootView, form).addToBackStack("").commit()
            }
        }
    }

}
