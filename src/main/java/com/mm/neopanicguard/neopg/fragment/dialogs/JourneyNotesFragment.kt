package com.mm.neopanicguard.neopg.fragment.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.registrationv2.journey.JourneyModel

/**
 * Dialog for the notes of the journey being planned, prefilled from JourneyModel.notes. The typed
 * text goes to the parent fragment, or else the activity, when it implements OnNotesSet.
 */
open class JourneyNotesFragment : DialogFragment() {

    interface OnNotesSet {
        fun onNoteTextSet(note: String?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val editText = EditText(requireContext())
        editText.setText(JourneyModel.notes)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.journey_notes_title)
            .setView(editText)
            .setPositiveButton(R.string.ok) { _, _ ->
                val listener = (parentFragment as? OnNotesSet) ?: (activity as? OnNotesSet)
                listener?.onNoteTextSet(editText.text.toString())
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
