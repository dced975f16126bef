/*
 * Shows a yes/no confirmation over a host activity that must implement the meeting timer
 * interaction listener. Yes forwards a meeting cancel event, no sends the user home, and each then
 * closes the dialog.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.fragment.MeetingTimerFragment

class CancelMeetingTimeDialog : DialogFragment() {

    private var meetingInteraction: MeetingTimerFragment.OnMeetingTimerInteractionListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement the listener.
        meetingInteraction = context as MeetingTimerFragment.OnMeetingTimerInteractionListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val message = resources.getString(R.string.cancel_meeting_time)
        val builder = AlertDialog.Builder(activity)
            .setCancelable(false)
            .setMessage(message)
            .setPositiveButton(resources.getString(R.string.yes)) { _, _ ->
                meetingInteraction?.onMeetingCancelEvent()
                dialog?.dismiss()
            }
        builder.setNegativeButton(activity!!.getString(R.string.no)) { _, _ ->
            meetingInteraction?.onMeetingGoToHome()
            dialog?.dismiss()
        }

        val dialog = builder.create()
        // Setting the fragment flag and the dialog flags blocks both back press and outside taps,
        // so only the two buttons close it.
        isCancelable = false
        dialog.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
        return dialog
    }
}
