/*
 * Shows a four-digit PIN entry screen used both to create a PIN and, when the update-mode argument
 * is set, to change one. newInstance stores the flag in the arguments bundle, and onViewCreated
 * reads it back to choose the title text or colour and to wire the buttons. Submit goes on only
 * when exactly four characters are entered, passing the PIN and the mode to ConfirmPinFragment
 * through registrationHelper. Otherwise it calls playRed on the entry view and stays on this
 * screen.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.registrationv2.views.PinEntryEditTextV2

/**
 * Key under which newInstance stores the update-mode flag and onViewCreated reads it back.
 */
const val ARG_PARAM_UPDATE_MODE = "paramUpdateMode"

class CreatePinFragment : BaseRegistrationFragment() {
    /**
     * Defaults to false, so a fragment created without arguments behaves as PIN creation; it is
     * forwarded to ConfirmPinFragment on submit.
     */
    var updateMode: Boolean = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_create_pin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            updateMode = it.getBoolean(ARG_PARAM_UPDATE_MODE, false)
            if (updateMode)
                view.findViewById<TextView>(R.id.textViewTitle).setText(R.string.update_pin_code)
        }

        // Only create mode sets this colour; update mode keeps the layout's colour with the update
        // title text.
        if (!updateMode)
            view.findViewById<TextView>(R.id.textViewTitle).setTextColor(Session.context.getResources().getColor(R.color.primary_font_colour));

        view.findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }

        view.findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            var text = view.findViewById<PinEntryEditTextV2>(R.id.pinEntryView).text
            // Null text or any length other than 4 is rejected, for example "123" triggers playRed
            // and the handler returns without navigating.
            if (text == null || text.length != 4) {
                view.findViewById<PinEntryEditTextV2>(R.id.pinEntryView).playRed()
                return@setOnClickListener
            }

            registrationHelper.addFragment(ConfirmPinFragment.newInstance(view.findViewById<PinEntryEditTextV2>(R.id.pinEntryView).text.toString(), updateMode))
        }

        // The keyboard is hidden once the fourth digit arrives.
        view.findViewById<PinEntryEditTextV2>(R.id.pinEntryView).setOnPinEnteredListener { str ->
            if (str.length == 4) {
                val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides the soft keyboard for the window that holds this view; the flag value 0
                // requests no special hide behaviour.
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    companion object {
        /**
         * Lets Java callers call CreatePinFragment.newInstance directly; updateMode defaults to
         * false for PIN creation.
         */
        @JvmStatic
        fun newInstance(updateMode: Boolean = false) =
                CreatePinFragment().apply {
                    arguments = Bundle().apply {
                        putBoolean(ARG_PARAM_UPDATE_MODE, updateMode)
                    }
                }
    }
}
