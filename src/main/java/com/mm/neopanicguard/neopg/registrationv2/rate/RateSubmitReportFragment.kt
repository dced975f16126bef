/*
 * Collects written feedback and two yes/no choices, and sends them with the star count from the
 * "rate" argument to the server's addReview. Submitting shows progress, then builds a form map and
 * calls the API in a coroutine. An unsuccessful response is shown as an alert, while success or a
 * null response closes the activity. The API client is created lazily on first use, with the root
 * URL from RootUrlUtils.
 */
package com.mm.neopanicguard.neopg.registrationv2.rate

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.util.RootUrlUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.springframework.util.LinkedMultiValueMap

class RateSubmitReportFragment : BaseRegistrationFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rate_submit_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            // This returns to RateFragment, which added this form with addToBackStack.
            requireActivity().supportFragmentManager.popBackStack();
        }

        requireView().findViewById<Button>(R.id.buttonProceed).setOnClickListener {
            registrationHelper.showProgress()
            // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, so the
            // addReview network call stays off the main thread.
            GlobalScope.launch {

                try {
                    // prepare map
                    val reviewMap = LinkedMultiValueMap<String, String>()
                    // getInt returns 0 when the "rate" key is missing.
                    reviewMap.add("rate", requireArguments().getInt("rate").toString())
                    reviewMap.add("text", requireView().findViewById<EditText>(R.id.rateEditText).text.toString())
                    // Each switch is sent as "1" or "0".
                    if (requireView().findViewById<Switch>(R.id.followUpSwitch).isChecked) {
                        reviewMap.add("like_follow_up", "1")
                    } else {
                        reviewMap.add("like_follow_up", "0")
                    }

                    if (requireView().findViewById<Switch>(R.id.anonymousSwitch).isChecked) {
                        reviewMap.add("anonymously", "1")
                    } else {
                        reviewMap.add("anonymously", "0")
                    }

                    val response = serverApiAction.addReview(reviewMap)
                    registrationHelper.hideProgress()

                    // if has error present error
                    if (response != null && !response.isSuccess) {
                        registrationHelper.presentAlert(response.flatError())
                    } else {
                        // close view
                        requireActivity().finish()
                    }

                } catch (e: Exception) {
                    registrationHelper.presentAlert(e.localizedMessage)
                }

                // make sure we always hide the progress
                requireActivity().runOnUiThread {
                    registrationHelper.hideProgress()
                }
            }

        }
    }

    // Server API
    val serverApiAction: ServerApiAction by lazy {
        // The client is built once, on first access inside the coroutine, and requireContext
        // throws if the fragment is no longer attached by then.
        val serverApiAction = ServerApiAction_(requireContext())
        serverApiAction.setRootUrl(RootUrlUtils(requireContext()).rootUrl)
        serverApiAction
    }

}
