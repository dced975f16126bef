/*
 * Shows the family-member slots during registration and lets the user fill them, send them or
 * skip. The rows, title, artwork and Next button all derive from RegistrationManager's
 * familyMembers: one fewer slot than the list size is shown, and a member counts as filled when
 * its firstName is non-empty. Tapping a row, or tapping Next with nothing filled, stores a member
 * as selectedFamilyMember and opens FamilyMemberDetailsFragment. Tapping Next with any filled
 * member calls performAddFamilyMembers and, on success, goToLogin.
 */
package com.mm.neopanicguard.neopg.newregistration

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.util.Utils

class FamilyMembersFragment : BaseRegistrationFragment() {
    var adapter: FamilyMembersAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_family_members, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = FamilyMembersAdapter(activity!!)
        requireView().findViewById<ListView>(R.id.listFamilyMembers).adapter = adapter
        // A list with more than one entry shows the family artwork; a size of 1 gives the
        // individual one.
        requireView().findViewById<ImageView>(R.id.imageViewPackage).setImageResource(
            if (RegistrationManager_.getInstance_(activity).familyMembers.size > 1) {
                R.drawable.family_package
            } else {
                R.drawable.individual_package
            }
        )

        // Slots are familyMembers.size - 1. For example, size 4 gives 3 and the title "up to
        // three". Sizes outside 2..7 fall to else and leave a blank where the number goes.
        val numberOfFamilymembers = RegistrationManager_.getInstance_(activity).familyMembers.size - 1

        val wordNumber = when (numberOfFamilymembers) {
            1 -> "one"
            2 -> "two"
            3 -> "three"
            4 -> "four"
            5 -> "five"
            6 -> "six"
            else -> ""
        }
        requireView().findViewById<TextView>(R.id.textViewTitle).text = "You can add up to $wordNumber\nfamily members"


        // The split is taken once, when the view is created, so the button label reflects that
        // moment; the click branch checks the current members.
        val members = RegistrationManager_.getInstance_(activity).familyMembers
        val membersWithContent = members.filter { it.firstName.isNotEmpty() }
        val membersWithoutContent = members.filter { it.firstName.isEmpty() }


        requireView().findViewById<Button>(R.id.buttonNext).text =
            if (membersWithContent.isNotEmpty())  "Send Invites" else "Add Users"

        requireView().findViewById<Button>(R.id.buttonNext).setOnClickListener {
            // This is re-read at click time. On error the alert shows and the user stays on this
            // screen to retry.
            if (RegistrationManager_.getInstance_(activity).familyMembers.any { it.firstName.isNotEmpty() }) {
                registrationHelper.showProgress()
                RegistrationManager_.getInstance_(activity).performAddFamilyMembers(object: RegistrationManager.Callback {
                    override fun onSuccess() {
                        registrationHelper.hideProgress()
                        goToLogin()
                    }

                    override fun onError(error: String) {
                        registrationHelper.hideProgress()
                        registrationHelper.presentAlert(error)
                    }
                })

            } else {
                // This branch runs only when no member has a first name, so the filter keeps every
                // entry and picks the first one. An empty familyMembers list would make get(0)
                // throw.
                RegistrationManager_.getInstance_(activity).selectedFamilyMember =
                    RegistrationManager_.getInstance_(activity).familyMembers.filter { it.firstName.isEmpty() }.get(0)
                val fragment = FamilyMemberDetailsFragment.newInstance()
                fragment.membersFragment = this
                registrationHelper.addFragment(fragment)
            }
        }

        // Skip calls loginToApp directly and never calls performAddFamilyMembers.
        requireView().findViewById<Button>(R.id.buttonSkip).setOnClickListener {
            registrationHelper.loginToApp()
        }
    }

    /**
     * If Utils.isHollie returns true for the context, RegistrationCompleteFragment replaces the
     * current screen. Otherwise it goes straight to loginToApp.
     */
    fun goToLogin() {
        if (Utils.isHollie(context)) {
            registrationHelper.replaceFragment(RegistrationCompleteFragment.newInstance())
        } else {
            registrationHelper.loginToApp()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            com.mm.neopanicguard.neopg.registrationv2.registration.fragments.FamilyMembersFragment()
    }

    /**
     * Each getView call refilters familyMembers from the manager, so a redraw reflects the current
     * first names. A new row is inflated on each call.
     */
    inner class FamilyMembersAdapter: BaseAdapter {

        val context: Context

        constructor(context: Context) {
            this.context = context
        }

        override fun getView(position: Int, converView: View?, parent: ViewGroup?): View? {
            var currentView: View? = null
            val inflater = LayoutInflater.from(context)

            val members = RegistrationManager_.getInstance_(activity).familyMembers
            val membersWithContent = members.filter { it.firstName.isNotEmpty() }

            // Positions below the filled count get the filled layout, and the rest get the
            // empty-slot layout.
            if (position >= membersWithContent.size) {
                currentView = inflater.inflate(R.layout.fragment_register_family_members_item_empty, parent, false)
            } else {
                currentView = inflater.inflate(R.layout.fragment_register_family_members_item_filled, parent, false)
                // The filled row shows the first and last name joined by one space.
                currentView.findViewById<TextView>(com.mm.hollieguard.R.id.textViewName).text =
                    membersWithContent.get(position).firstName + " " + membersWithContent.get(position).lastName
            }

            if (currentView != null) {
                currentView.setOnClickListener {
                    // The row selects the member it shows: filled rows first, then empty ones.
                    val membersWithoutContent = members.filter { it.firstName.isEmpty() }
                    // With members [A filled, B empty, C filled, D empty], getCount is 3. Rows 0
                    // and 1 pick A and C, and row 2 picks B (index 2 - 2 = 0 in the empty list). D
                    // gets no row.
                    RegistrationManager_.getInstance_(activity).selectedFamilyMember =
                        if (position < membersWithContent.size) membersWithContent.get(position)
                        else membersWithoutContent.get(position - membersWithContent.size)
                    val fragment = FamilyMemberDetailsFragment.newInstance()
                    fragment.membersFragment = this@FamilyMembersFragment
                    registrationHelper.addFragment(fragment)
                }
            }

            return currentView!!
        }

        /**
         * Indexes the unfiltered familyMembers, so the result follows list order, not the
         * filled-first row order.
         */
        override fun getItem(position: Int): Any {
            val members = RegistrationManager_.getInstance_(activity).familyMembers
            return members.get(position)
        }

        /**
         * This is one fewer than familyMembers.size, the same count that sets the title number.
         */
        override fun getCount(): Int {
            return (RegistrationManager_.getInstance_(activity).familyMembers.size - 1)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }
}
