/*
 * Shows one address-book contact passed in the fragment arguments. Its phones and emails become
 * radio buttons, with the first entry preselected. On submit it builds a Contact from the name and
 * the chosen entries, hands it to the activity-scoped ContactViewModel and navigates back.
 * newInstance writes the contact under CONTACT_KEY and onViewCreated reads it back. Radio buttons
 * are added in list order, so a button's child index in its group equals its index in the phones
 * or emails list, and submit relies on this.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.contacts

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.objects.ABContact
import com.mm.neopanicguard.neopg.objects.Contact
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import kotlin.math.roundToInt

/**
 * CONTACT_KEY is the argument key shared by newInstance and onViewCreated.
 */
private const val CONTACT_KEY = "contact"
private const val DEFAULT_GROUP_KEY = "default-group"
private const val GROUPS_KEY = "groups"

class ABContactInfoFragment : BaseRegistrationFragment() {

    /**
     * This is null when the arguments are missing or hold something other than an ABContact. Then
     * nothing is filled in, and submit neither saves nor navigates.
     */
    var contact: ABContact? = null

    /**
     * The view model is scoped to the host activity, so the contact passed to setContact stays
     * readable by other fragments of that activity after onBack.
     */
    private val viewModel: ContactViewModel by activityViewModels()

    /**
     * This scales by the system display density. For example, 8 dp at density 2.0 gives 16.0,
     * which the callers round to 16 px of top margin.
     */
    private val dpToPx = { dp: Int ->
        (dp * Resources.getSystem().displayMetrics.density)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ab_contact_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // run yields the argument only if it is an ABContact, and null otherwise.
        contact =
            arguments?.get(CONTACT_KEY).run { if (this is ABContact) this else null }
        contact?.apply {
            view.findViewById<TextView>(R.id.text_view_first_name).text = firstName
            // A missing last name hides both the label and the value view.
            if (lastName == null) {
                view.findViewById<TextView>(R.id.last_name_text_view).visibility = View.GONE
                view.findViewById<TextView>(R.id.text_view_last_name).visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.text_view_last_name).text = lastName
            }
            if (phones.isNotEmpty()) {
                // With exactly one phone there is nothing to choose, so the "select one" prompt is
                // hidden.
                if (phones.size == 1) {
                    view.findViewById<TextView>(R.id.select_one_phone_text_view).visibility =
                        View.GONE
                }
                // Each button is inflated with the group as parent but not attached. That gives it
                // the group's LinearLayout-compatible layout params, and addView then appends it
                // as the next child, keeping list order.
                phones.forEach { phone ->
                    val radioButton =
                        (requireActivity().layoutInflater.inflate(
                            R.layout.rb_address_book_entry,
                            view.findViewById<RadioGroup>(R.id.phone_number_radio_group),
                            false
                        ) as RadioButton).apply {
                            view.findViewById<RadioGroup>(R.id.phone_number_radio_group)
                                .addView(this)
                            val layoutParams =
                                (layoutParams as LinearLayout.LayoutParams).apply {
                                    topMargin = dpToPx(8).roundToInt()
                                }
                            setLayoutParams(layoutParams)
                            // For a list like ["a", "b"], only "a" starts checked.
                            isChecked = phone == phones.first()
                            setText(phone)
                        }
                }
            } else {
                // With no phones, the whole phone section is hidden.
                view.findViewById<LinearLayout>(R.id.phones_root).visibility = View.GONE
            }
            if (emails.isNotEmpty()) {
                if (emails.size == 1) {
                    view.findViewById<TextView>(R.id.select_one_email_text_view).visibility =
                        View.GONE
                }
                // Emails are handled the same way as phones: one button per entry, appended in
                // order, first entry checked.
                emails.forEach { email ->
                    val radioButton =
                        (requireActivity().layoutInflater.inflate(
                            R.layout.rb_address_book_entry,
                            view.findViewById<RadioGroup>(R.id.emails_radio_group),
                            false
                        ) as RadioButton).apply {
                            view.findViewById<RadioGroup>(R.id.emails_radio_group).addView(this)
                            val layoutParams =
                                (layoutParams as LinearLayout.LayoutParams).apply {
                                    topMargin = dpToPx(8).roundToInt()
                                }
                            setLayoutParams(layoutParams)
                            isChecked = email == emails.first()
                            setText(email)
                        }
                }
            } else {
                view.findViewById<LinearLayout>(R.id.emails_root).visibility = View.GONE
            }
        }
        view.findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // The name is the first name plus " lastName" when there is one. For example, "Ann"
            // and "Lee" become "Ann Lee".
            val newContact = Contact()
            contact?.apply {
                newContact.name = firstName
                if (lastName != null) {
                    newContact.name += " $lastName"
                }
                // The checked button's id is resolved to its view, then to its child index in the
                // group. That index selects the phone from the list.
                if (phones != null) {
                    if (phones.isNotEmpty()) {
                        val id = view.findViewById<RadioGroup>(R.id.phone_number_radio_group)
                            .checkedRadioButtonId
                        val radio =
                            view.findViewById<RadioGroup>(R.id.phone_number_radio_group)
                                .findViewById<View>(id)
                        val idx =
                            view.findViewById<RadioGroup>(R.id.phone_number_radio_group)
                                .indexOfChild(radio)
                        newContact.phone = phones[idx]
                    }
                }
                if (emails != null) {
                    if (emails.isNotEmpty()) {
                        val id = view.findViewById<RadioGroup>(R.id.emails_radio_group)
                            .checkedRadioButtonId
                        val radio =
                            view.findViewById<RadioGroup>(R.id.emails_radio_group)
                                .findViewById<View>(id)
                        val idx =
                            view.findViewById<RadioGroup>(R.id.emails_radio_group)
                                .indexOfChild(radio)
                        newContact.email = emails[idx]
                    }
                }
                // This runs only inside contact?.apply, so the result is published and the screen
                // closed only when a contact was loaded.
                viewModel.setContact(newContact)
                registrationHelper.onBack(this@ABContactInfoFragment)
            }
        }
        view.findViewById<Button>(R.id.buttonBack).setOnClickListener {
            // Goes back without touching the view model.
            registrationHelper.onBack(this)
        }
    }

    private fun validate(): Boolean {
        return true
    }

    companion object {
        @JvmStatic
        fun newInstance(contact: ABContact): ABContactInfoFragment {
            return ABContactInfoFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(CONTACT_KEY, contact)
                }
            }
        }
    }
}
