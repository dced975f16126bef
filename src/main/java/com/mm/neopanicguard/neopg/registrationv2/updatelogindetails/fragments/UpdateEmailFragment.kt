/*
 * Lets a signed-in user change their login email. On view creation it fetches the current profile
 * through a lazily built server client and pre-fills the email field. On submit it validates the
 * typed address and sends it as an "email" form field to the profile-update call. Both network
 * calls run in GlobalScope coroutines, bracketed by the registration helper's progress indicator;
 * success stores the new login and finishes the activity, while failure hides progress and shows
 * the flattened error.
 */
package com.mm.neopanicguard.neopg.registrationv2.updatelogindetails.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.objects.registration.UserProfileResponse
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.util.EmailValidation
import com.mm.neopanicguard.neopg.util.RootUrlUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.springframework.util.LinkedMultiValueMap

class UpdateEmailFragment : BaseRegistrationFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): UpdateEmailFragment {
            return UpdateEmailFragment()
        }
    }

    /**
     * Holds the last result of loadProfile; stays null until that call returns, and keeps its old
     * value if the fetch throws.
     */
    var profile: UserProfileResponse? = null

    /**
     * Built on first use, so requireContext() is only called once the fragment is attached; the
     * root URL is applied before the client is handed out.
     */
    private val serverApiAction: ServerApiAction by lazy {
        val serverApiAction = ServerApiAction_(requireContext())
        serverApiAction.setRootUrl(RootUrlUtils(requireContext()).rootUrl)
        serverApiAction
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_update_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this@UpdateEmailFragment)
        }

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            val parameters = LinkedMultiValueMap<String, String>()
            // Validation runs before any request is built, so an invalid address only shows an
            // alert and leaves the listener without showing progress.
            if (!EmailValidation.isValidEmail(requireView().findViewById<EditText>(R.id.editEmail).text.toString())) {
                val detail = getString(R.string.error_invalid_email)
                registrationHelper.presentAlert(detail)
                return@setOnClickListener
            }
            parameters.add("email", requireView().findViewById<EditText>(R.id.editEmail).text.toString())
            registrationHelper.showProgress()

            GlobalScope.launch {
                val action = RegistrationManager_.getInstance_(requireContext())
                val profileResponse = action.apiAction.updateUserProfile(parameters)
                // On success the field is read again and saved as the stored login before the
                // activity closes.
                if (profileResponse.isSuccess) {
                    Storage.getInstance(requireActivity())
                        .setLogin(requireView().findViewById<EditText>(R.id.editEmail).text.toString())
                    requireActivity().finish()
                } else {
                    registrationHelper.hideProgress()
                    val error = profileResponse.flatError()
                    registrationHelper.presentAlert(error)
                }
            }
        }
        loadProfile()
    }

    private fun loadProfile() {
        registrationHelper.showProgress()
        GlobalScope.launch {
            try {
                profile = serverApiAction.userProfile()
                registrationHelper.hideProgress()
                // Only an explicit false counts as failure; a null profile takes the else branch,
                // where the let skips filling the field.
                if (profile?.isSuccess == false) {
                    registrationHelper.presentAlert(profile!!.flatError())
                } else {
                    requireActivity().runOnUiThread {
                        profile?.let {
                            requireView().findViewById<EditText>(R.id.editEmail).setText(it.email)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from the fetch becomes an alert, and the progress hide below still
                // runs afterward.
                registrationHelper.presentAlert(e.localizedMessage)
            }
            requireActivity().runOnUiThread {
                registrationHelper.hideProgress()
            }
        }
    }
}
