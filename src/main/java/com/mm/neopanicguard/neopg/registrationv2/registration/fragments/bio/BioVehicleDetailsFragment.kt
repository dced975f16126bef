/*
 * Collects vehicle make, model, colour and registration plate during registration and stores them
 * on the registration manager's vehicle record. onViewCreated fetches that record, and the submit
 * handler copies the four text fields into it before adding the medical info step. Skip logs in
 * with the credentials gathered so far, back goes through the activity's back handling, and a help
 * icon opens a tip dialog anchored to it.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registration.fragment.vehicle.HelpDialog
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment

class BioVehicleDetailsFragment : BaseRegistrationFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = BioVehicleDetailsFragment()
    }

    /**
     * Null until onViewCreated runs, and still null if the manager returns no record; in that case
     * Submit does nothing.
     */
    private var vehicleData: VehicleData? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_bio_vehicle_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        vehicleData = RegistrationManager_.getInstance_(context).vehicleData
        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            vehicleData?.let { vehicle ->
                vehicle.model = requireView().findViewById<EditText>(R.id.editVehicleModel).text.toString()
                vehicle.make = requireView().findViewById<EditText>(R.id.editVehicleMake).text.toString()
                vehicle.colour = requireView().findViewById<EditText>(R.id.editVehicleColor).text.toString()
                vehicle.registrationPlate = requireView().findViewById<EditText>(R.id.editRegistrationPlate).text.toString()
                registrationHelper.addFragment(MedicalInfoFragment())
            }
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            // Uses the activity's back handling rather than registrationHelper.onBack, which the
            // other bio steps call.
            requireActivity().onBackPressed()
        }

        // Same skip path as the about-you step: phone, country code and PIN go into the session,
        // then the app logs in.
        requireView().findViewById<TextView>(R.id.textViewSkip).setOnClickListener {
            val rm = RegistrationManager_.getInstance_(requireContext())
            Session.getInstance().phoneNumber = rm.userData.phone
            Session.getInstance().countryCode2 = rm.userData.countryCode
            Session.getInstance().pin = rm.userData.pin
            registrationHelper.loginToApp(true)
        }

        setHelpView()
    }

    private fun setHelpView() {
        val ivHelp = requireView().findViewById<ImageView>(R.id.ivHelp)
        // Each tap builds a new HelpDialog placed against the icon, centred horizontally with 24
        // left and right margins, and closed by a touch outside it.
        ivHelp.setOnClickListener { v ->
            val context = v.context
            HelpDialog(context)
                .setLayoutResourceId(R.layout.layout_tip_help_horizontal)
                .setBackgroundColor(context.resources.getColor(R.color.white))
                .setLocationByAttachedView(ivHelp)
                .setGravity(Gravity.CENTER_HORIZONTAL)
                .setTouchOutsideDismiss(true)
                .setMatchParent(false)
                .setMarginLeftAndRight(24, 24)
                .setOutsideColor(context.resources.getColor(R.color.outside_color_trans))
                .show()
        }
    }
}
