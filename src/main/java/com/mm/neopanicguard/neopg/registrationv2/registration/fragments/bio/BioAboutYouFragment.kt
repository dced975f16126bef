/*
 * Runs the "about you" registration step, where five spinners (gender, hair colour, eye colour,
 * build and height) fill in the AboutUser record taken from the registration manager.
 * onViewCreated loads that record, wires the submit, back and skip actions, then calls
 * setSpinners. setSpinners reads each option list from the session's registration settings and
 * hands it to setSpinner. setSpinner puts any saved choice back into the title text and the record
 * at once, and reports later picks through a SpinnerBlock that writes the label and position into
 * the record. Submit moves on to the vehicle details step, and skip logs in with the credentials
 * already gathered.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.registrationv2.views.BioItemView
import com.mm.neopanicguard.neopg.view.SelectableSpinner

class BioAboutYouFragment : BaseRegistrationFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = BioAboutYouFragment()
    }

    /**
     * Placeholder until onViewCreated replaces it with the manager's record; the spinner callbacks
     * write into whichever object this field holds when they run.
     */
    private var aboutYou = AboutUser("")

    /**
     * Callback through which each spinner stores the chosen label and its position into aboutYou.
     */
    interface SpinnerBlock {
        fun setText(itemFromSpinner: String, position: Int)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bio_about_you_reg, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        aboutYou = RegistrationManager_.getInstance_(context).aboutYou

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            registrationHelper.addFragment(BioVehicleDetailsFragment.newInstance())
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(fragment = this)
        }

        // Copies phone, country code and PIN from the registration data into the session, then
        // logs in without visiting the later bio steps.
        requireView().findViewById<TextView>(R.id.textViewSkip).setOnClickListener {
            val rm = RegistrationManager_.getInstance_(requireContext())
            Session.getInstance().phoneNumber = rm.userData.phone
            Session.getInstance().countryCode2 = rm.userData.countryCode
            Session.getInstance().pin = rm.userData.pin
            registrationHelper.loginToApp(true)
        }
        setSpinners()
    }

    private fun setSpinners() {
        // When the session has no registration settings, no spinner gets an adapter or a listener,
        // and the record stays as loaded.
        Session.getInstance().registrationSettings?.let {settings ->

            // Gender.
            val position = settings.positionFromGenderKey(requireContext(), aboutYou.spGenderPosition)
            val genderItem = requireView().findViewById<BioItemView>(R.id.viewGender)
            // Gender is the one field saved as a key rather than a spinner index:
            // positionFromGenderKey turns the stored key into an index for display, and
            // convertGenderIndex turns a chosen index back into a key. So a key that maps to index
            // 2 shows items[2] and stores convertGenderIndex(2) again.
            setSpinner(genderItem,
                position, settings.getGender(requireContext()), object :SpinnerBlock {
                    override fun setText(itemFromSpinner: String, position: Int) {
                        aboutYou.gender = itemFromSpinner
                        aboutYou.spGenderPosition = settings.convertGenderIndex(requireContext(),position)
                    }

                })

            // Hair color.
            val hairColorItem = requireView().findViewById<BioItemView>(R.id.viewHairColor)
            // Hair colour, and the eye colour, build and height spinners below, store the raw
            // spinner index, so a saved position points at the same label only while the settings
            // list keeps its order.
            setSpinner(hairColorItem, aboutYou.spHairColorPosition, settings.hairColor, object :SpinnerBlock {
                override fun setText(itemFromSpinner: String, position: Int) {
                    aboutYou.hairColor = itemFromSpinner
                    aboutYou.spHairColorPosition = position
                }
            })

            // Eye color.
            val eyeColorItem = requireView().findViewById<BioItemView>(R.id.viewEyeColor)
            setSpinner(eyeColorItem, aboutYou.spEyeColorPosition, settings.eyeColor, object :SpinnerBlock {
                override fun setText(itemFromSpinner: String, position: Int) {
                    aboutYou.eyeColor = itemFromSpinner
                    aboutYou.spEyeColorPosition = position
                }
            })

            // Build.
            val buildItem = requireView().findViewById<BioItemView>(R.id.viewBuild)
            setSpinner(buildItem, aboutYou.spBuildPosition, settings.build, object :SpinnerBlock {
                override fun setText(itemFromSpinner: String, position: Int) {
                    aboutYou.build = itemFromSpinner
                    aboutYou.spBuildPosition = position
                }
            })

            // Height.
            val heightItem = requireView().findViewById<BioItemView>(R.id.viewHeight)
            setSpinner(heightItem, aboutYou.spHeightPosition, settings.height, object :SpinnerBlock {
                override fun setText(itemFromSpinner: String, position: Int) {
                    aboutYou.height = itemFromSpinner
                    aboutYou.spHeightPosition = position
                }
            })
        }
    }

    /**
     * An spPosition of -1 means nothing is saved; any other value must be a valid index into
     * items, or the lookups at the end throw.
     */
    private fun setSpinner(bioItemView: BioItemView, spPosition: Int, items: MutableList<String>, viewStateBlock: SpinnerBlock) {
        val spinner = bioItemView.findViewById<SelectableSpinner>(R.id.spinner)
        val textView = bioItemView.findViewById<TextView>(R.id.textViewTitle)
        val adapter = ArrayAdapter(spinner.context, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // The listener is attached later so the initial selection does not trigger it.
        spinner.postDelayed({
            // Until the 500 ms delay passes, no selection is reported, whether it comes from the
            // spinner's first layout or from the user.
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Updates the title and the record with the picked label; for gender, the
                    // block turns the adapter position into a key before storing it.
                    textView.text = items[position]
                    viewStateBlock.setText(items[position], position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }, 500)

        // Restores the saved choice only in the title and through the block; the spinner's own
        // selected row is not changed here.
        if (spPosition != -1) {
            textView.text = items[spPosition]
            viewStateBlock.setText(items[spPosition], spPosition)
        }
    }
}
