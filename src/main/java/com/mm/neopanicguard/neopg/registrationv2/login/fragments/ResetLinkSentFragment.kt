/*
 * Confirmation screen stacked after a successful forgot request. Its only button asks the
 * registration helper to remove this fragment.
 */
package com.mm.neopanicguard.neopg.registrationv2.login.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment

class ResetLinkSentFragment : BaseRegistrationFragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reset_link_sent, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            registrationHelper.removeFragment(this)
        }
    }


    companion object {
        @JvmStatic
        fun newInstance() =
                ResetLinkSentFragment()
    }
}
