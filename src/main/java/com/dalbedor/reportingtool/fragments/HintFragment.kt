/*
 * Full-screen dialog that shows a title and a hint passed in through its arguments, with a close
 * button coloured from the session settings. newInstance writes both strings under TITLE_KEY and
 * HINT_KEY, and onViewCreated reads them back. A HintFragment built with the bare constructor
 * therefore shows empty text views.
 */
package com.dalbedor.reportingtool.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.cache.Session

/**
 * Top-level constants shared by newInstance and onViewCreated, visible to the whole package.
 */
const val HINT_KEY = "hint"
const val TITLE_KEY = "title"

class HintFragment : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(hint: String, title: String) =
            HintFragment().apply {
                // Arguments are kept across fragment recreation, unlike constructor parameters, so
                // the texts survive rotation.
                arguments = Bundle().apply {
                    putString(HINT_KEY, hint)
                    putString(TITLE_KEY, title)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is built, which is why it sits in onCreate and not
        // in onViewCreated.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_hint, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val button = requireView().findViewById<Button>(com.mm.neopanicguard.neopg.R.id.button_close)
        (button.background as? GradientDrawable)?.let {
            it.setColor(Color.parseColor(Session.getInstance().settingsData.primary_button))
            it.setStroke(
                1,
                Color.parseColor(Session.getInstance().settingsData.primary_button_outline)
            )
        }
        requireView().findViewById<TextView>(com.mm.neopanicguard.neopg.R.id.title).text = arguments?.getString(
            TITLE_KEY
        )
        requireView().findViewById<TextView>(com.mm.neopanicguard.neopg.R.id.subtitle).text = arguments?.getString(
            HINT_KEY
        )

        requireView().findViewById<Button>(com.mm.neopanicguard.neopg.R.id.button_close).setOnClickListener {
            // Dismissing with state loss avoids an exception if the tap arrives after the host has
            // saved its state.
            dismissAllowingStateLoss()
        }
        // The hex literal is larger than Int.MAX_VALUE, so Kotlin types it as Long. toInt() keeps
        // its low 32 bits as the ARGB colour.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(0xCD202854.toInt()))
    }

}
