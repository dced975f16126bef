/*
 * Asks whether the user has an access code through two tabs: tab 0 (yes) shows the PIN field and
 * tab 1 (no) hides it. setupTabs builds the tabs and a listener that sets the submit label, the
 * hint and the PIN visibility from the selected position. The submit click branches on the same
 * position. Yes validates the entered code through RegistrationManager, then loads app settings
 * before adding AccessCodeAcceptedFragment. No goes to the phone number step or opens
 * LoginActivity, depending on the skipCodeForRegistration setting. Navigation, progress and alerts
 * go through registrationHelper.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.login.LoginActivity
import com.mm.neopanicguard.neopg.registrationv2.views.PinEntryEditTextV2

class AccessCodeRequestFragment : BaseRegistrationFragment() {
    companion object {
        @JvmStatic
        fun newInstance() : AccessCodeRequestFragment {
            return AccessCodeRequestFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_access_code_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<PinEntryEditTextV2>(R.id.pinEntryView).setOnPinEnteredListener {
            // Acts only once exactly 6 characters are in: the keyboard is hidden.
            if (it.length == 6) {
                val imm: InputMethodManager =
                    activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // Position 1 is the "no" tab, because setupTabs adds "yes" first and "no" second.
            if (requireView().findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == 1) {
                // If the settings data is null, the == true check fails and the user is sent to
                // LoginActivity.
                val settings = RegistrationManager_.getInstance_(requireContext()).settingsData.data
                if (settings?.skipCodeForRegistration == true) {
                    registrationHelper.addFragment(PhoneNumberRequestFragment.newInstance())
                } else {
                    requireActivity().startActivity(Intent(activity, LoginActivity::class.java))
                }
            } else {
                // Position 0 ("yes") validates whatever is in the PIN field, whatever its length.
                proceed()
            }
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }

        // setupTabs uses requireView, so it can only run once the view exists, as it does here.
        setupTabs()
    }

    private fun proceed() {
        // A null text does nothing: no progress, no request. Empty text is still sent for
        // validation.
        val pin: CharSequence? = requireView().findViewById<PinEntryEditTextV2>(R.id.pinEntryView).text
        pin?.let {
            registrationHelper.showProgress(getString(R.string.reg_checking_code))
            RegistrationManager_.getInstance_(activity)
                .performActivationCodeValidation(
                    it.toString(),
                    object : RegistrationManager.Callback {
                        override fun onSuccess() {
                            registrationHelper.hideProgress()

                            // The next fragment is added only after the settings load succeeds. If
                            // it fails, the user stays on this screen and sees an alert.
                            RegistrationManager_.getInstance_(activity)
                                .getAppSettings(object : RegistrationManager.Callback {
                                    override fun onSuccess() {
                                        registrationHelper.addFragment(AccessCodeAcceptedFragment.newInstance())
                                    }

                                    // The progress was already hidden after validation, so a
                                    // failure here only shows an alert, and a null error shows
                                    // nothing.
                                    override fun onError(error: String?) {
                                        error?.let {
                                            registrationHelper.presentAlert(error)
                                        }
                                    }

                                })
                        }

                        override fun onError(error: String?) {
                            // The error UI work is posted to the UI thread. If the fragment has no
                            // activity by then, none of it runs.
                            activity?.runOnUiThread {
                                registrationHelper.hideProgress()
                                requireView().findViewById<PinEntryEditTextV2>(R.id.pinEntryView).playRed()
                                error?.let {
                                    registrationHelper.presentAlert(error)
                                }
                            }
                        }

                    }
                )
        }
    }

    private fun setupTabs() {
        (0 until 2).forEach {
            // Adds tab 0 with the "yes" text and tab 1 with the "no" text. This order is what the
            // submit branch and the listener rely on.
            requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(
                requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(getText(
                    if (it == 0) R.string.yes else R.string.no
                ))
            )
        }

        (0 until requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount).forEach {
            // The TabLayout's first child is the strip that holds one view per tab, so its child
            // "it" is the view of tab "it".
            val tab = (requireView().findViewById<TabLayout>(R.id.tabLayout).getChildAt(0) as ViewGroup).getChildAt(it)
            val lp = tab.layoutParams as ViewGroup.MarginLayoutParams
            // Margins are in pixels. Tab 0 gets (0, 0, 25, 0) and tab 1 gets (25, 0, 0, 0), which
            // leaves 50 px between the tabs and none at the outer edges.
            lp.setMargins((if (it == 0) 0 else 25), 0, (if (it == 1) 0 else 25), 0)
            tab.requestLayout()
        }

        val tabListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = requireView().findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition
                requireView().findViewById<Button>(R.id.buttonSubmit).setText(
                    if (position == 0) {
                        R.string.reg_submit_code
                    } else {
                        val settings = RegistrationManager_.getInstance_(requireContext()).settingsData.data
                        // Example: on the "no" tab with skipCodeForRegistration true, the button
                        // reads register. With the flag false or the settings null, it reads log
                        // in.
                        if (settings?.skipCodeForRegistration == true) R.string.register else R.string.log_in
                    }
                )

                requireView().findViewById<TextView>(R.id.textViewHint).visibility = if (position == 0) View.INVISIBLE else View.VISIBLE

                // The hint text is replaced only when skipping is allowed. Otherwise the hint
                // keeps its text from the layout.
                if(RegistrationManager_.getInstance_(requireContext()).settingsData.data?.skipCodeForRegistration == true) {
                    requireView().findViewById<TextView>(R.id.textViewHint).text =
                        getString(R.string.reg_access_code_skip_text)
                }

                requireView().findViewById<PinEntryEditTextV2>(R.id.pinEntryView).visibility = if (position == 1) View.INVISIBLE else View.VISIBLE
            }

            // Unselecting and reselecting change nothing, so tapping the current tab again leaves
            // the UI as it is.
            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

        }
        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(tabListener)

        // TabLayout selects the first tab added before this listener exists, so the listener never
        // saw that selection. Calling it directly applies the "yes" state. The !! holds because
        // two tabs were just added.
        val selectedTab: TabLayout.Tab = requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!
        tabListener.onTabSelected(selectedTab)
    }
}
