/*
 * Shows the final registration screen. A free-package hint appears when the selected payment
 * plan's price is exactly 0.00. The next button passes control to a callback set by the host if
 * there is one, and otherwise logs into the app through registrationHelper.
 */
package com.mm.neopanicguard.neopg.newregistration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.mm.neopanicguard.neopg.R

class RegistrationCompleteFragment : BaseRegistrationFragment() {

    /**
     * When left null, the next button falls back to registrationHelper.loginToApp().
     */
    var callback: RegistrationManager.Callback? = null

    companion object {
        @JvmStatic
        fun newInstance() = RegistrationCompleteFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_registration_complete, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val manager = RegistrationManager_.getInstance_(context)
        // This is an exact Double comparison, so only a price stored as zero counts as free.
        val isFreePackage = manager.selectedPaymentPlan.price == 0.00

        requireView().findViewById<TextView>(R.id.textViewFreePackageHint).visibility =
            if (isFreePackage) View.VISIBLE else View.GONE

        requireView().findViewById<Button>(R.id.buttonNext)
            .setOnClickListener {
                if (callback != null) {
                    callback?.onSuccess()
                } else {
                    registrationHelper.loginToApp()
                }
            }
    }
}
