/*
 * Shows a full-screen confirmation dialog after a report is submitted, and colours its close
 * button and icon from the colour strings held in the session settings. Tapping close dismisses
 * the dialog, then tells the host MainActivity to pop to its root and go home. Tapping the link
 * message opens a web page in whatever app handles the view intent.
 */
package com.dalbedor.reportingtool.fragments

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.R as NeopgR
import com.mm.neopanicguard.neopg.activity.MainActivity
import com.mm.neopanicguard.neopg.cache.Session

class ReportSubmittedFragment : DialogFragment() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The full-screen no-title theme makes the dialog cover the whole screen, and setStyle has
        // to be called here in onCreate because the dialog is built after this step.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_report_submitted, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The as? cast means that if the button background is not a GradientDrawable, the fill and
        // stroke calls below are skipped without error.
        val drawableButton =
            requireView().findViewById<Button>(NeopgR.id.button_close).background as? GradientDrawable
        // The settings colours are strings passed to Color.parseColor, which accepts forms such as
        // "#RRGGBB" and throws IllegalArgumentException on text it cannot parse.
        drawableButton?.setColor(
            Color.parseColor(
                Session.getInstance().settingsData.primary_button
            )
        )
        drawableButton?.setStroke(
            1,
            Color.parseColor(
                Session.getInstance().settingsData.primary_button_outline
            )
        )
        requireView().findViewById<Button>(NeopgR.id.button_close).setTextColor(
            Color.parseColor(
                Session.getInstance().settingsData.primary_button_font
            )
        )

        requireView().findViewById<ImageView>(NeopgR.id.imageViewReport).setColorFilter(
            Color.parseColor(
                Session.getInstance().settingsData.primary
            )
        )

        // The dialog is dismissed with state loss allowed, so the tap still works after the host
        // has saved its state; the cast then assumes the host activity is a MainActivity.
        requireView().findViewById<Button>(NeopgR.id.button_close).setOnClickListener {
            dismissAllowingStateLoss()

            (requireActivity() as MainActivity).apply {
                popToRoot()

                // The click already runs on the UI thread, so runOnUiThread runs goToHome at once,
                // after popToRoot has returned.
                runOnUiThread {
                    goToHome()
                }
            }
        }

        requireView().findViewById<TextView>(NeopgR.id.link_message).setOnClickListener {
            // If no installed app can handle the view intent, ActivityNotFoundException is caught
            // and only logged, so the tap does nothing visible.
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.victim-support.example/victim-services/")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }

        // Translucent overlay colour (0xCD202854) behind the dialog content
        val dialog: Dialog? = dialog
        // dialog is null when this fragment is shown as an embedded fragment rather than as a
        // dialog, and then the safe calls skip the window background.
        dialog?.window?.setBackgroundDrawable(
            ColorDrawable(-853530540)
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(): ReportSubmittedFragment {
            val fragment = ReportSubmittedFragment()

            return fragment
        }
    }
}
