/*
 * Lets the user pick the start or end point of a journey, either by typing a search or by choosing
 * a past one. The start/end flag goes from newInstance through the arguments bundle into
 * isStartPoint. That flag chooses the pin icon and the label, and it is passed on to every result
 * fragment. The child container first holds the history list. Pressing Enter in the search field,
 * or tapping a history row through onItemClicked, replaces that list with a
 * JourneySearchResultFragment for the current text.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.fragment.BaseMapFragment
import com.mm.neopanicguard.neopg.util.SA

/**
 * newInstance writes the start/end flag under this key, and onViewCreated reads it back.
 */
private const val IS_START_KEY = "is_start_key"

open class JourneySearchLocationFragment : BaseMapFragment(), JourneySearchHistoryFragment.SearchHistoryClickListener {

  /**
   * Stays false unless the arguments carry the flag, so a fragment created without newInstance
   * behaves as an end point.
   */
  open var isStartPoint: Boolean = false

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_journey_search_location, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    SA.screen(SA.Screen.addressSearch)
    arguments?.let {
      isStartPoint = it.getBoolean(IS_START_KEY, false)
    }
    // Shows a green pin for a start point and a red pin for an end point.
    requireView().findViewById<ImageView>(R.id.imageViewPointType).setImageDrawable(
      if (isStartPoint) resources.getDrawable(R.drawable.ic_pin_on_map_green) else
        resources.getDrawable(
          R.drawable.ic_pin_on_map_red
        )
    )
    requireView().findViewById<TextView>(R.id.textViewPointType)
      .setText(if (isStartPoint) R.string.journey_start_location else R.string.journey_end_location)
    requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutBack).setOnClickListener {
      // Closes this screen by popping the activity's back stack.
      requireActivity().supportFragmentManager.popBackStack()
    }
    // Each view creation puts a new history list in the container and replaces any earlier child.
    childFragmentManager.beginTransaction()
      .replace(R.id.fragment_container, JourneySearchHistoryFragment.newInstance())
      .commit()
    requireView().findViewById<EditText>(R.id.editTextSearchText).setOnKeyListener(object : View.OnKeyListener {
      override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-down of Enter starts a search, so one press creates one result fragment.
        // Returning false for other keys lets the field handle typing as usual.
        if (event?.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
          childFragmentManager.beginTransaction()
            .replace(
              R.id.fragment_container,
              JourneySearchResultFragment.newInstance(
                requireView().findViewById<EditText>(R.id.editTextSearchText).text.toString(),
                isStartPoint
              )
            )
            .commit()
          return true
        }
        return false
      }
    })
  }

  override fun onItemClicked(text: String) {
    // The clicked text is written into the field before it is read back. The field then shows the
    // query, and the result fragment receives the same string.
    requireView().findViewById<EditText>(R.id.editTextSearchText).setText(text)
    childFragmentManager.beginTransaction()
      .replace(
        R.id.fragment_container,
        JourneySearchResultFragment.newInstance(
          requireView().findViewById<EditText>(R.id.editTextSearchText).text.toString(),
          isStartPoint
        )
      )
      .commit()
  }

  companion object {

    @JvmStatic
    fun newInstance(isStartPoint: Boolean): JourneySearchLocationFragment {
      // The flag goes into the arguments bundle, which Android keeps when it recreates the
      // fragment, so onViewCreated can still read it then.
      val journeySearchLocationFragment = JourneySearchLocationFragment_()
      val bundle = Bundle()
      bundle.putBoolean(IS_START_KEY, isStartPoint)
      journeySearchLocationFragment.arguments = bundle
      return journeySearchLocationFragment
    }
  }

}
