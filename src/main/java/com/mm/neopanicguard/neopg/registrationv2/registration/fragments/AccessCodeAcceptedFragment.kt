/*
 * Shows a screen with the custom app logo taken from the cached registration settings. Submit
 * moves forward to phone-number entry, and back is handed to the registration helper.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_

class AccessCodeAcceptedFragment : BaseRegistrationFragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return (inflater.inflate(R.layout.fragment_access_code_accepted, container, false))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // The phone-number screen is added on top of this one, so back returns here.
            registrationHelper.addFragment(PhoneNumberRequestFragment.newInstance())
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }

        // When the settings data is null, no image is loaded and the layout's own image remains.
        RegistrationManager_.getInstance_(context).settingsData.data?.let {
            Glide.with(this).load(it.custom_app_logo).into( requireView().findViewById<ImageView>(R.id.imageViewArcLogo))
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
                        AccessCodeAcceptedFragment()
    }
}
