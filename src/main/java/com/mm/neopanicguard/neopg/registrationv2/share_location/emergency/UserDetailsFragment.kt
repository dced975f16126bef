/*
 * Shows the emergency user's profile for a shared location taken from the host activity's
 * LiveData. The fragment observes that LiveData for as long as its view exists. Each emitted
 * SharedLocation runs updateData, which loads the avatar, fills in name, phone and medical text,
 * and rebuilds the list of detail rows through addRow. The host must be
 * LiveLocationContactsActivity.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.emergency

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.registrationv2.share_location.LiveLocationContactsActivity
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.event.SharedLocation
import de.hdodenhof.circleimageview.CircleImageView

class UserDetailsFragment: Fragment() {
    /**
     * Resolved lazily on first use in onViewCreated; the cast throws ClassCastException if any
     * other activity hosts this fragment.
     */
    private val sharedLocationLiveData: MutableLiveData<SharedLocation> by lazy {
        (activity as LiveLocationContactsActivity).sharedLocationLiveData
    }

    companion object {
        @JvmStatic
        fun newInstance() = UserDetailsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_details_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tying the observer to viewLifecycleOwner removes it when the view is destroyed, so a
        // recreated view does not collect duplicate observers; a value already set is delivered
        // immediately.
        sharedLocationLiveData.observe(viewLifecycleOwner, ::updateData)
    }

    private fun addRow(title: String, value: String) {
        // Inflated with a null parent so it is not attached twice; it is appended to the end of
        // detailsContainer, so rows build up until the container is cleared.
        val itemView = View.inflate(requireContext(), R.layout.item_user_info_row, null)
        val tvTitle = itemView.findViewById<TextView>(R.id.title)
        val tvValue = itemView.findViewById<TextView>(R.id.value)

        tvTitle.text = title
        tvValue.text = value

        requireView().findViewById<LinearLayout>(R.id.detailsContainer).addView(itemView)
    }

    private fun updateData(sharedLocation: SharedLocation?) {
        val event = sharedLocation?.event
        val user = event?.user
        // Lookup runs only for a non-null gender; a null result, including when
        // registrationSettings is null, shows as an empty row.
        val gender = user?.user_profile?.gender?.let {
            Session.getInstance().registrationSettings
                ?.getGenderByIndex(requireContext(), it)
        }

        // A null or failing avatar URL falls back to the same placeholder circle.
        Glide.with(requireContext())
            .load(user?.avatar)
            .error(R.drawable.ic_placeholder_circle)
            .placeholder(R.drawable.ic_placeholder_circle)
            .into(requireView().findViewById<CircleImageView>(R.id.avatar))

        // A missing part becomes an empty string, so firstname "Ann" alone shows "Ann " and no
        // user shows a single space.
        requireView().findViewById<TextView>(R.id.tvName).text = "${user?.firstname ?: ""} ${user?.lastname ?: ""}"
        requireView().findViewById<TextView>(R.id.tvPhone).text = user?.mobile_number
        requireView().findViewById<TextView>(R.id.tvMedicalValue).text = user?.user_profile?.medical_info

        // Clearing first matters because every emission calls updateData again; without it each
        // update would append a second set of rows.
        requireView().findViewById<LinearLayout>(R.id.detailsContainer).removeAllViews()
        // Each row is always added, with an empty value when the field is null.
        addRow(getString(R.string.date_of_birth), user?.dob ?: "")
        addRow(getString(R.string.gender_label), gender ?: "")
        addRow(getString(R.string.eye_colour), user?.user_profile?.eye_colour ?: "")
        addRow(getString(R.string.height), user?.user_profile?.height ?: "")
        addRow(getString(R.string.hair_colour), user?.user_profile?.hair_colour ?: "")
        addRow(getString(R.string.build), user?.user_profile?.build ?: "")
        addRow(getString(R.string.ethnicity), user?.user_profile?.ethnicity ?: "")
        addRow(getString(R.string.nationality), user?.user_profile?.nationality ?: "")
        addRow(getString(R.string.language), user?.user_profile?.native_language ?: "")
    }
}
