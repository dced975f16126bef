/*
 * Gives the invite screens some shared UI helpers: an error dialog, a loading overlay with a
 * title, and a short red flash on a view. Each helper except the flash posts its work through
 * runOnUiThread, so background coroutines can call it directly. The loading icon starts spinning
 * as soon as the view is created.
 */
package com.mm.neopanicguard.neopg.inviteusers

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.mm.neopanicguard.neopg.R

open class BaseInviteFragment: Fragment() {

    fun presentAlert(error: String) {
        requireActivity().runOnUiThread {
            AlertDialog.Builder(requireContext()).setMessage(error)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }.create().apply {
                    // Touches outside the dialog don't close it; the OK button dismisses it.
                    setCanceledOnTouchOutside(false)
                    show()
                }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The safe call lets layouts without imageViewLoading skip the animation.
        requireView().findViewById<ImageView>(R.id.imageViewLoading)?.startAnimation(
            AnimationUtils.loadAnimation(requireActivity(), R.anim.reg_loading_rotate)
        )
    }

    /**
     * Unlike onViewCreated, this assumes the layout contains textViewLoadingTitle and viewLoading,
     * with no null check.
     */
    fun showProgress(title: String?) {
        requireActivity().runOnUiThread {
            requireView().findViewById<TextView>(R.id.textViewLoadingTitle).text = title
            requireView().findViewById<ConstraintLayout>(R.id.viewLoading).visibility = View.VISIBLE
        }
    }

    fun hideProgress() {
        requireActivity().runOnUiThread {
            requireView().findViewById<ConstraintLayout>(R.id.viewLoading).visibility = View.GONE
        }
    }

    /**
     * Swaps in the red background for 1000 ms, then puts back the drawable saved beforehand.
     * Handler() binds to the calling thread's looper, so call this from the main thread.
     */
    fun playRed(view: View) {
        val back = view.background
        view.background = resources.getDrawable(R.drawable.main_registration_red_background)
        val handler = Handler()
        handler.postDelayed({
            view.background = back
        }, 1000)
    }

}
