/*
 * Shows a three-page sales splash in the registration flow. On view creation it stacks three
 * inflated pages in one FrameLayout, then a timer fades the upper two pages in and out every four
 * seconds so the visible page cycles. It also loads app settings through RegistrationManager, with
 * progress shown until the callback answers. The timer runs from onViewCreated until onDestroyView
 * cancels it.
 */
package com.mm.neopanicguard.neopg.newregistration

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.mm.neopanicguard.neopg.R
import java.util.Timer

class SalesSplashFragment : BaseRegistrationFragment() {

    /**
     * Created in onViewCreated and cancelled in onDestroyView.
     */
    var timer : Timer? = null
    /**
     * Index 0 to 2 of the visible page; it is incremented before use, so the first tick (initial
     * delay 0) already moves to page 1.
     */
    var currentPage = 0
    /**
     * Kept in stacking order, so page 2 draws over page 1, which draws over page 0.
     */
    var pages : ArrayList<View> = ArrayList()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sales_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val inflater = LayoutInflater.from(context)
        val images = arrayOf(R.drawable.sales_1_bg, R.drawable.sales_2_bg, R.drawable.sales_3_bg)
        val texts = arrayOf(R.string.sales_1_hint, R.string.sales_2_hint, R.string.sales_3_hint)
        val icons = arrayOf(R.drawable.sales_1_icon, R.drawable.sales_2_icon, R.drawable.sales_3_icon)
        val dots = arrayOf(R.drawable.sales_1_dots, R.drawable.sales_2_dots, R.drawable.sales_3_dots)
        // Clearing stops a recreated view from holding pages of an earlier view.
        pages.clear()
        var i = 0
        while (i < 3) {
            val layout = inflater.inflate(R.layout.sales_page, view.findViewById<FrameLayout>(R.id.pagesRoot), false)
            // The hint strings hold HTML markup, which fromHtml renders as styled text.
            layout.findViewById<TextView>(R.id.salesHint).text = Html.fromHtml(getString(texts[i]))
            layout.background = resources.getDrawable(images[i])
            layout.findViewById<ImageView>(R.id.salesDots).setImageResource(dots[i])
            layout.findViewById<ImageView>(R.id.salesIcon).setImageResource(icons[i])
            pages.add(layout)
            view.findViewById<FrameLayout>(R.id.pagesRoot).addView(layout)
            i++
        }

        // Cycle through the pages every 4 seconds by fading the upper pages in and out
        timer = kotlin.concurrent.timer(name = "timer", initialDelay = 0, period = 4000) {
            // Timer ticks arrive on the timer's own thread, but view animations must start on the
            // UI thread.
            activity!!.runOnUiThread {
                // Wraps around, for example 2 becomes 3, then 3 % 3 gives 0.
                currentPage++
                currentPage %= 3
                // Page 0 always stays opaque underneath: case 0 fades out pages 1 and 2, case 1
                // shows page 1 only, and case 2 shows page 2 over both. Each one-second fade ends
                // well inside the four-second period.
                when (currentPage) {
                    0 -> {
                        pages[1].animate().alpha(0f).duration = 1000
                        pages[2].animate().alpha(0f).duration = 1000
                    }
                    1 -> {
                        pages[1].animate().alpha(1f).duration = 1000
                        pages[2].animate().alpha(0f).duration = 1000
                    }
                    2 -> {
                        pages[1].animate().alpha(1f).duration = 1000
                        pages[2].animate().alpha(1f).duration = 1000
                    }
                    else -> {
                        pages[1].animate().alpha(1f).duration = 1000
                        pages[2].animate().alpha(0f).duration = 1000
                    }
                }
            }
        }

        requireView().findViewById<Button>(R.id.buttonSignUp).setOnClickListener({
            activity
        })

        // Both callbacks hide the progress again, and errors are also shown as an alert.
        registrationHelper.showProgress()
        RegistrationManager_.getInstance_(context).getAppSettings(object : RegistrationManager.Callback {
            override fun onSuccess() {
                registrationHelper.hideProgress()
            }

            override fun onError(error: String) {
                registrationHelper.hideProgress()
                registrationHelper.presentAlert(error)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops further ticks, so none animate the pages of a destroyed view.
        timer?.cancel()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment with empty arguments.
         *
         * @return A new instance of fragment SalesSplashFragment.
         */
        @JvmStatic
        fun newInstance() =
                SalesSplashFragment().apply {
                    arguments = Bundle().apply {
                    }
                }
    }


}
