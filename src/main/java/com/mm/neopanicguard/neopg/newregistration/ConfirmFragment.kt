/*
 * Shows the end-of-registration screen and picks the next step from two inputs: the member count
 * of the plan chosen in RegistrationManager_ and whether Session.ACCESS_TOKEN is set. The same two
 * inputs drive both the click handlers and the labels set below, so the visible buttons match what
 * they do. A null token marks a new sign-up, while a set token leaves only a Finish button that
 * closes the activity.
 */
package com.mm.neopanicguard.neopg.newregistration

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.registration.RegistryActivity_
import com.mm.neopanicguard.neopg.util.Utils

class ConfirmFragment : BaseRegistrationFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): ConfirmFragment {
            return ConfirmFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once when the view is built, and the proceed handler uses this captured value, so a
        // later plan change is not seen until the view is recreated.
        val size = RegistrationManager_.getInstance_(activity).selectedPaymentPlan.numberOfMembers
        view.findViewById<Button>(R.id.buttonProceed).setOnClickListener{
            if(size > 1){
                registrationHelper.addFragment(FamilyMembersFragment.newInstance())
            } else {
                // Single-member plans leave this flow: the extra is passed as true to
                // RegistryActivity_, and finish() drops this activity from the back stack.
                val intent = Intent(activity, RegistryActivity_::class.java)
                intent.putExtra("startFromAboutYou", true)
                requireActivity().startActivity(intent)
                requireActivity().finish()
            }
        }
        view.findViewById<Button>(R.id.buttonSkip).setOnClickListener{
            if (Session.ACCESS_TOKEN == null) {
                if(Utils.isHollie(context))
                    registrationHelper.replaceFragment(RegistrationCompleteFragment.newInstance())
                else
                    registrationHelper.loginToApp()
            } else {
                activity?.finish()
            }
        }
        // A price above 0.0 counts as paid, so order number 123 gives the second title line "Order
        // Number #123", while a free plan only reports Created or Updated.
        if (RegistrationManager_.getInstance_(context).selectedPaymentPlan.price > 0.0) {
            view.findViewById<TextView>(R.id.titleLabel).text = "Payment Confirmation\nOrder Number #${RegistrationManager_.getInstance_(activity).orderNumber}"
        } else {
            view.findViewById<TextView>(R.id.titleLabel).text = if (Session.ACCESS_TOKEN != null) "Account Updated" else "Account Created"
        }
        if (Session.ACCESS_TOKEN == null) {
            // A family plan (size 2 or more) hides skip so members must be added, and with a token
            // proceed is made INVISIBLE rather than GONE, keeping its layout space.
            if (size > 1) {
                view.findViewById<TextView>(R.id.descriptionLabel).text = "Please add your family\nmembers so they can\ncomplete their registration"
                view.findViewById<Button>(R.id.buttonProceed).setText("Add Your Family")
                view.findViewById<Button>(R.id.buttonSkip).visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.descriptionLabel).text = "In order to keep you safe,\nplease complete your Profile\nin as much detail as possible"
                view.findViewById<Button>(R.id.buttonProceed).setText("Set Up Your Profile")
                view.findViewById<Button>(R.id.buttonSkip).setText("Finish")
            }
        } else {
            view.findViewById<TextView>(R.id.descriptionLabel).text = ""
            view.findViewById<Button>(R.id.buttonSkip).setText("Finish")
            view.findViewById<Button>(R.id.buttonProceed).visibility = View.INVISIBLE
        }
    }
}
