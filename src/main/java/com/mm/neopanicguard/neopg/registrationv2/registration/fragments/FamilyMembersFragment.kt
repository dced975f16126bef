/*
 * Lists the family members held by RegistrationManager across up to four item views, marking which
 * are filled in and showing progress. reload() rebuilds this state from the list. A member counts
 * as done when its first name is non-empty, and tapping an item opens FamilyMemberDetailsFragment
 * for that index. Submit sends all members through performAddFamilyMembers. On success, goToLogin
 * copies the user's phone, country code and PIN into Session and asks registrationHelper to log
 * into the app. Both callbacks switch to the UI thread through the activity.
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
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.views.AccountSetupItemView
import com.mm.neopanicguard.neopg.registrationv2.views.CompleteView

class FamilyMembersFragment : BaseRegistrationFragment() {
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_register_family_members_v2, container, false)
    }

    override fun reload() {
        super.reload()
        val familyMembers = RegistrationManager_.getInstance_(activity).familyMembers
        // Members with a non-empty first name; its size drives the progress count and the
        // visibility of the submit button.
        val checked = ArrayList<RegistrationManager.FamilyMember>()
        for (member in familyMembers) {
            if (member.firstName.length > 0)
                checked.add(member)
        }
        view?.findViewById<CompleteView>(R.id.completeView)?.let {
            it.numberOfSteps = familyMembers.size
        }
        // Four fixed slots, so list index i is shown in familyMemberButton(i + 1).
        val ids = arrayOf(
                view?.findViewById<AccountSetupItemView>(R.id.familyMemberButton1),
                view?.findViewById<AccountSetupItemView>(R.id.familyMemberButton2),
                view?.findViewById<AccountSetupItemView>(R.id.familyMemberButton3),
                view?.findViewById<AccountSetupItemView>(R.id.familyMemberButton4)
        )
        // For an empty list the range 0..-1 is empty and the loop body never runs, leaving the
        // progress views as laid out and the submit button hidden.
        for (i in 0..familyMembers.size - 1) {
            ids[i]?.visibility = View.VISIBLE
            // Every slot starts with the add-user title, which is overwritten below for members
            // that are filled in.
            ids[i]?.findViewById<TextView>(R.id.textViewTitle)?.text = getString(R.string.reg_add_user)
            if (familyMembers[i].firstName.length > 0) {
                ids[i]?.findViewById<TextView>(R.id.textViewTitle)?.text = "" + familyMembers[i].firstName + " " + familyMembers[i].lastName
                ids[i]?.setCompleted(true)
                ids[i]?.setCurrent(true)
            } else if (i == familyMembers.indexOfFirst { it.firstName.length == 0 }) {
                ids[i]?.setCompleted(false)
                ids[i]?.setCurrent(true)
            } else {
                ids[i]?.setCompleted(false)
                ids[i]?.setCurrent(false)
                ids[i]?.setCurrent(false)
            }
            ids[i]?.setOnClickListener {
                // Each listener captures its own i, so every slot opens the details screen for its
                // own index.
                val fragment = FamilyMemberDetailsFragment.newInstance(i)
                fragment.membersFragment = this
                registrationHelper.addFragment(fragment)
            }
            // Progress is hidden once every member is filled; with 2 of 3 filled it stays visible
            // and the label reads "2/3".
            view?.findViewById<CompleteView>(R.id.completeView)?.visibility = if (checked.size == familyMembers.size) View.INVISIBLE else View.VISIBLE
            view?.findViewById<TextView>(R.id.completeLabel)?.visibility = if (checked.size == familyMembers.size) View.INVISIBLE else View.VISIBLE
            view?.findViewById<CompleteView>(R.id.completeView)?.currentStep = checked.size
            view?.findViewById<TextView>(R.id.completeLabel)?.setText(getString(R.string.reg_family_members_progress, "" + checked.size + "/" + familyMembers.size))
        }
        // Submit appears once at least one member has a first name.
        view?.findViewById<Button>(R.id.buttonSubmit)?.visibility = if (checked.size == 0) View.INVISIBLE else View.VISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Builds the slot state before the submit listener is attached.
        reload()

        view.findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            registrationHelper.showProgress()
            RegistrationManager_.getInstance_(activity).performAddFamilyMembers(object : RegistrationManager.Callback {
                override fun onSuccess() {
                    activity?.runOnUiThread {
                        registrationHelper.hideProgress()
                        goToLogin()
                    }
                }

                override fun onError(errMsg: String) {
                    activity?.runOnUiThread {
                        registrationHelper.hideProgress()
                        registrationHelper.presentAlert(errMsg)
                    }
                }
            })
        }
    }

    /**
     * Copies the registering user's phone, country code and PIN into Session before
     * loginToApp(true) runs.
     */
    fun goToLogin() {
        val instance_ = RegistrationManager_.getInstance_(requireContext())
        Session.getInstance().phoneNumber = instance_.userData.phone
        Session.getInstance().countryCode2 = instance_.userData.countryCode
        Session.getInstance().pin = instance_.userData.pin
        registrationHelper.loginToApp(true)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
                FamilyMembersFragment().apply {
                }
    }
}
