/*
 * Shows the closing registration screen, with text and buttons chosen by three things: whether the
 * selected plan has a price, whether Session already holds an access token, and how many members
 * the plan covers. Proceed leads to family-member entry for plans with more than one member, and
 * to the bio profile screen otherwise. Skip logs in with the registration data when there is no
 * token, and simply finishes the activity when there is one. The listeners are attached first,
 * then the labels are set.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.BioAboutYouFragment

class ConfirmFragment : BaseRegistrationFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_confirm_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read once when the view is created and shared by the proceed listener and the text
        // branches. For example, 3 members leads to FamilyMembersFragment and 1 leads to
        // BioAboutYouFragment.
        val membersCount = RegistrationManager_.getInstance_(activity).selectedPaymentPlan.numberOfMembers

        requireView().findViewById<Button>(R.id.buttonProceed).setOnClickListener {
            if (membersCount > 1) {
                registrationHelper.addFragment(FamilyMembersFragment.newInstance())
            } else {
                registrationHelper.addFragment(BioAboutYouFragment.newInstance())
            }
        }

        requireView().findViewById<Button>(R.id.buttonSkip).setOnClickListener {
            // With no access token, the phone, country code and pin from the registration data are
            // copied into the Session instance before loginToApp(true) is called.
            if (Session.ACCESS_TOKEN == null) {
                val user = RegistrationManager_.getInstance_(requireContext()).userData
                Session.getInstance().phoneNumber = user.phone
                Session.getInstance().countryCode2 = user.countryCode
                Session.getInstance().pin = user.pin

                registrationHelper.loginToApp(true)
            } else {
                activity?.finish()
            }
        }

        // Any price above zero gives the payment title with the order number. At price 0, the
        // title is "Account Updated" when a token exists and "Account Created" when none does.
        if (RegistrationManager_.getInstance_(context).selectedPaymentPlan.price > 0) {
            requireView().findViewById<TextView>(R.id.titleLabel).text = "Payment Confirmation" + "\n" + "Order Number #" + RegistrationManager_.getInstance_(activity).orderNumber
        } else {
            if (Session.ACCESS_TOKEN != null) {
                requireView().findViewById<TextView>(R.id.titleLabel).text = "Account Updated"
            } else {
                requireView().findViewById<TextView>(R.id.titleLabel).text = "Account Created"
            }
        }

        // Without a token, a multi-member plan hides Skip so that the user must go on to add
        // family. A single-member plan offers profile setup or Finish.
        if (Session.ACCESS_TOKEN == null) {
            if (membersCount > 1) {
                requireView().findViewById<TextView>(R.id.descriptionLabel).text = "Please add your family" + "\n" +
                        "members so they can" + "\n" +
                        "complete their registration"

                requireView().findViewById<Button>(R.id.buttonProceed).text = "Add Your Family"

                requireView().findViewById<Button>(R.id.buttonSkip).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.descriptionLabel).text = "In order to keep you safe," + "\n" +
                        "please complete your Profile" + "\n" +
                        "in as much detail as possible"

                requireView().findViewById<Button>(R.id.buttonProceed).text = "Set Up Your Profile"

                requireView().findViewById<Button>(R.id.buttonSkip).text = "Finish"
            }
        } else {

            // With a token, the description is cleared and Proceed becomes INVISIBLE. Unlike GONE,
            // it keeps its space in the layout, leaving only Finish usable.
            requireView().findViewById<TextView>(R.id.descriptionLabel).text = ""
            requireView().findViewById<Button>(R.id.buttonSkip).text = "Finish"
            requireView().findViewById<Button>(R.id.buttonProceed).visibility = View.INVISIBLE
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = ConfirmFragment()
    }
}
