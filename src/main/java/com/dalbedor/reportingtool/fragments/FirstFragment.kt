/*
 * Shows a start screen, colours its text, button and logo from the session settings, and asks the
 * server for a reporting config at the last known location. On view creation it clears Report,
 * reads Session.lastLocation, shows a loading overlay and enqueues getConfig. The Retrofit
 * callback hides the overlay. It then either shows the server's first error or stores the result
 * in Session.config and swaps CategoriesFragment into the content frame on the back stack.
 */
package com.dalbedor.reportingtool.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.activity.MainActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.dalbedor.reportingtool.Common
import com.dalbedor.reportingtool.models.Report
import com.dalbedor.reportingtool.models.ReportsConfig

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FirstFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance() =
            FirstFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return getPersistentView(inflater, container, savedInstanceState, R.layout.fragment_first)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Color.parseColor throws IllegalArgumentException on a malformed string, so every
        // settings colour used here must be a valid colour string such as "#RRGGBB".
        requireView().findViewById<TextView>(com.mm.neopanicguard.neopg.R.id.welcome_message).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        val button = requireView().findViewById<Button>(com.mm.neopanicguard.neopg.R.id.button_start)
        (button.background as? GradientDrawable)?.let {
            it.setColor(Color.parseColor(Session.getInstance().settingsData.primary_button))
            it.setStroke(1, Color.parseColor(Session.getInstance().settingsData.primary_button_outline))
        }
        requireView().findViewById<Button>(com.mm.neopanicguard.neopg.R.id.button_start).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_button_font))
        requireView().findViewById<TextView>(com.mm.neopanicguard.neopg.R.id.bottom_label).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        requireView().findViewById<ImageView>(com.mm.neopanicguard.neopg.R.id.pg_logo).setColorFilter(Color.parseColor(Session.getInstance().settingsData.primary_font))

        // Runs on every onViewCreated, before the config request is sent.
        Report.reset()
        // onViewCreated already runs on the main thread, so runOnUiThread runs this block at once
        // rather than posting it.
        requireActivity().runOnUiThread {
            val location: Location? = Session.lastLocation
            // Without a location no request is sent. The user sees only the snackbar, and the
            // overlay is never shown.
            if (location == null) {
                (requireActivity() as MainActivity).showErrorSnackbar(
                    R.string.failed_to_get_current_location
                )
                return@runOnUiThread
            }

            requireView().findViewById<FrameLayout>(com.mm.neopanicguard.neopg.R.id.loading).visibility = View.VISIBLE
            val call: Call<ReportsConfig> =
                Common.retrofitPGService.getConfig(location.latitude, location.longitude)
            call.enqueue(object : Callback<ReportsConfig> {


                override fun onResponse(
                    call: Call<ReportsConfig>,
                    response: Response<ReportsConfig>
                ) {
                    // view is null once onDestroyView has run, so a late response is dropped here
                    // before requireView or requireActivity could throw.
                    if (view?.findViewById<FrameLayout>(com.mm.neopanicguard.neopg.R.id.loading) == null) return

                    requireView().findViewById<FrameLayout>(com.mm.neopanicguard.neopg.R.id.loading).visibility =
                        View.INVISIBLE
                    // Retrofit leaves body() null for non-2xx responses, so such a response ends
                    // here silently with the overlay already hidden.
                    if (response.body() == null) return
                    // `== false` is true only for an explicit false. Any other value goes on to
                    // store the config.
                    if (response.body()!!.success == false) {
                        // A null error list shows nothing, and so does an empty one, through
                        // firstOrNull. For ["A", "B"] only "A" is shown.
                        val error = response.body()!!.error ?: return
                        error.firstOrNull()?.let { (requireActivity() as MainActivity).showErrorSnackbar(it) }
                        return
                    }

                    // The config is stored in Session before the next fragment is created and
                    // shown.
                    Session.config = response.body()!!
                    val nextFragment = CategoriesFragment()
                    // commitAllowingStateLoss lets the replace go through even after the activity
                    // has saved its state. The back stack entry is named "CategoriesFragment".
                    requireActivity().supportFragmentManager
                        .beginTransaction()
                        .replace(
                            com.mm.hollieguard.R.id.content_frame,
                            nextFragment,
                            nextFragment.javaClass.simpleName
                        )
                        .addToBackStack(nextFragment.javaClass.simpleName)
                        .commitAllowingStateLoss()
                }

                override fun onFailure(call: Call<ReportsConfig>, t: Throwable) {
                    if (view?.findViewById<FrameLayout>(com.mm.neopanicguard.neopg.R.id.loading) == null) return
                    // The view check alone does not guarantee the fragment is still attached. The
                    // isAdded check keeps requireActivity from throwing.
                    if (!isAdded) return

                    requireActivity().runOnUiThread {
                        requireView().findViewById<FrameLayout>(com.mm.neopanicguard.neopg.R.id.loading).visibility =
                            View.INVISIBLE
                        (requireActivity() as MainActivity).showErrorSnackbar(t.localizedMessage)
                    }
                }
            })

        }

        // The welcome string resource holds HTML markup, rendered here as styled text. It is set
        // after the request is enqueued, so it is visible while loading.
        requireView().findViewById<TextView>(com.mm.neopanicguard.neopg.R.id.welcome_message).text =
            Html.fromHtml(getString(R.string.welcome_message))

        requireView().findViewById<TextView>(com.mm.neopanicguard.neopg.R.id.link_message).setOnClickListener {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.gloucestershire.police.uk/ro/report/ocr/af/how-to-report-a-crime/")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                // If no app can open the web page, the exception is only logged and the user gets
                // no feedback.
                e.printStackTrace()
            }
        }

    }
}
