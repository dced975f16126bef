/*
 * Reads a start date from the picker, stores it as the registration manager's activationDate and
 * moves on to ConfirmPaymentPlansFragment; Back is handled by the registration helper.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.zecureregistration.views.date.DatePicker
import java.text.SimpleDateFormat
import java.util.Locale

class StartDateFragment : BaseRegistrationFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_start_date_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // The formatter passed to getDate uses the pattern yyyy-MM-dd HH:mm:ss with Locale.US,
            // so the pattern is applied the same way whatever the device locale.
            val date = view.findViewById<DatePicker>(R.id.datePicker).getDate(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US))
            RegistrationManager_.getInstance_(context).activationDate = date
            registrationHelper.addFragment(ConfirmPaymentPlansFragment.newInstance())
        }

        view.findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }

    }
}
