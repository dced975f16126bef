/*
 * Runs the last bio step: it saves the free-text medical info onto the registration manager and
 * sends the whole profile update. On success the callback copies phone, country code and PIN into
 * the session and logs in; on error it shows the message. Both callbacks move their work onto the
 * UI thread through the activity.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatEditText
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment

class MedicalInfoFragment : BaseRegistrationFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_reg_medical_info, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            val rm = RegistrationManager_.getInstance_(context)
            // The text is stored only when the view is found; otherwise medicalInfo keeps its
            // earlier value.
            requireView().findViewById<AppCompatEditText>(R.id.etMedicalInfo)?.let {
                rm.medicalInfo = it.text.toString()
            }
            // The result comes back through this callback, so its UI work is posted with
            // runOnUiThread; if the fragment has lost its activity, activity is null, and neither
            // the progress nor the navigation changes.
            rm.performUserProfileUpdate(object : RegistrationManager.Callback {
                override fun onSuccess() {
                    activity?.runOnUiThread {
                        registrationHelper.hideProgress()
                        Session.getInstance().phoneNumber = rm.userData.phone
                        Session.getInstance().countryCode2 = rm.userData.countryCode
                        Session.getInstance().pin = rm.userData.pin
                        registrationHelper.loginToApp(true)
                    }
                }
                override fun onError(error: String?) {
                    activity?.runOnUiThread {
                        registrationHelper.hideProgress()
                        // A null error message still hides the progress but shows no alert.
                        error?.let { registrationHelper.presentAlert(it) }
                    }
                }
            })

        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }
    }
}
