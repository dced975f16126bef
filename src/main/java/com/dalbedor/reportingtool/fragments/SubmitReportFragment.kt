/*
 * Builds the final summary screen of a report flow from the shared Report object and Session
 * settings. It fills a hint for each step, hides steps the config turns off, numbers the remaining
 * ones, applies the theme colours, and sends taps on each step to the view model. Tapping next
 * saves the anonymity switch into Report and asks the view model to show the confirmation. There,
 * submit is enabled only while the terms checkbox is ticked. The view model is assigned in
 * onActivityCreated, which runs after onViewCreated, and the listeners read it only when tapped.
 */
package com.dalbedor.reportingtool.fragments

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.activity.MainActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.dalbedor.reportingtool.models.Report
import com.dalbedor.reportingtool.viewmodels.SubmitReportViewModel
import java.io.File
import java.text.SimpleDateFormat

class SubmitReportFragment : BaseFragment() {

    companion object {
        /**
         * Takes no arguments, so the fragment gets no Bundle and reads all of its state from
         * Report and Session.
         */
        fun newInstance() =
            SubmitReportFragment()
    }

    /**
     * Assigned in onActivityCreated and read only inside the click listeners registered in
     * onViewCreated, so it is set before any of them can fire.
     */
    private lateinit var viewModel: SubmitReportViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflation of submit_report_fragment is handed to the base class helper, which also
        // receives the saved state.
        return getPersistentView(
            inflater,
            container,
            savedInstanceState,
            R.layout.submit_report_fragment
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LinearLayout>(R.id.back_root).setOnClickListener {
            Router.onBack(this)
        }

        requireView().findViewById<TextView>(R.id.back).setText(R.string.back)
        // The disclaimer and the confirmation text come from Session settings, not from string
        // resources, so they follow whatever the session has loaded.
        requireView().findViewById<TextView>(R.id.disclaimer).text = Session.getInstance().settingsData.mobile_app_disclaimer
        requireView().findViewById<TextView>(R.id.terms_text).text = Session.getInstance().settingsData.mobile_app_disclaimer_confirmation
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so every
        // theme colour read from settingsData in this method must be in a form like "#RRGGBB", or
        // the view setup fails.
        requireView().findViewById<TextView>(R.id.button_discard).setTextColor(android.graphics.Color.parseColor(Session.getInstance().settingsData.primary_font))
        (requireView().findViewById<Button>(R.id.button_submit).background as? GradientDrawable)?.apply {
            // The safe cast means that if the submit button background is not a GradientDrawable,
            // the fill and stroke are skipped and the button keeps its layout styling.
            setColor(android.graphics.Color.parseColor(Session.getInstance().settingsData.primary_button))
            setStroke(1, android.graphics.Color.parseColor(Session.getInstance().settingsData.primary_button_outline))
        }

        // Closing only hides confirm_view; the Report state and the anonymity flag set by next
        // stay as they are.
        requireView().findViewById<ImageView>(R.id.button_close).setOnClickListener {
            val v = requireView().findViewById<ConstraintLayout>(R.id.confirm_view)
            v.visibility = View.GONE
        }

        // Starts the submit button in step with the checkbox, so a checkbox that is already ticked
        // when the view is restored still enables submit.
        requireView().findViewById<Button>(R.id.button_submit).isEnabled = view.findViewById<CheckBox>(R.id.terms_check).isChecked

        (view.findViewById<CheckBox>(R.id.terms_check)).setOnCheckedChangeListener { _, isChecked ->
            view.findViewById<Button>(R.id.button_submit).isEnabled = isChecked
        }

        // setCheckedInverse is called here and again after every tap on the terms text, but not
        // when the checkbox itself is tapped; that path only goes through the listener above.
        setCheckedInverse(view.findViewById<CheckBox>(R.id.terms_check), view.findViewById<CheckBox>(R.id.terms_check).isChecked)

        (view.findViewById<TextView>(R.id.terms_text)).setOnClickListener {
            view.findViewById<CheckBox>(R.id.terms_check).apply {
                // Flips the checkbox. Setting isChecked to a new value fires the change listener
                // registered above, so the submit button's enabled state follows without a
                // separate call.
                isChecked = view.findViewById<CheckBox>(R.id.terms_check).isChecked == false
            }

            setCheckedInverse(view.findViewById<CheckBox>(R.id.terms_check), view.findViewById<CheckBox>(R.id.terms_check).isChecked)
        }

        requireView().findViewById<Button>(R.id.button_submit).setOnClickListener {
            // The fragment itself is passed, so the view model works with this fragment instance
            // for the submission.
            viewModel.submitReport(this)
        }

        requireView().findViewById<TextView>(R.id.button_next).setOnClickListener {
            // The switch is copied into Report before showConfirm, so its value is set by the time
            // confirmation is requested.
            Report.isAnonymous = requireView().findViewById<Switch>(R.id.switchSubmitAnonymously).isChecked

            viewModel.showConfirm(this)
        }

        requireView().findViewById<ConstraintLayout>(R.id.what_type_of_report).setOnClickListener {
            viewModel.onWhatTypeOfReport(this)
        }

        requireView().findViewById<ConstraintLayout>(R.id.where_and_when).setOnClickListener {
            // This row and when_root both open the same where-and-when screen.
            viewModel.onWhereAndWhen(this)
        }

        requireView().findViewById<ConstraintLayout>(R.id.when_root).setOnClickListener {
            viewModel.onWhereAndWhen(this)
        }

        requireView().findViewById<ConstraintLayout>(R.id.additional_information).setOnClickListener {
            viewModel.onAdditionalInformation(this)
        }

        requireView().findViewById<ConstraintLayout>(R.id.media).setOnClickListener {
            viewModel.onResponse(this)
        }

        run {
            val category = Report.category
            val subcategory = Report.subcategory
            // With category "Theft" and subcategory "Bike" the hint is "Theft > Bike"; with a null
            // subcategory the category alone is shown.
            val catHint = if (subcategory != null)
                "$category > $subcategory"
            else
                category

            requireView().findViewById<TextView>(R.id.text_category_hint).text = catHint
        }

        // A null, empty or whitespace-only address counts as skipped. The row's icon becomes
        // INVISIBLE rather than GONE, so the layout keeps its space.
        if (!Report.whereAddress.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.text_where_hint).text =
                Report.whereAddress
        } else {
            (requireView().findViewById<ConstraintLayout>(R.id.where_and_when).findViewById<ImageView>(R.id.imageView)).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.text_where_hint).text = "<skipped>"
        }

        if (Report.date != null) {
            // The pattern gives day/month/two-digit year and 24-hour time in the device's default
            // locale. The !! is covered by the null check just above.
            requireView().findViewById<TextView>(R.id.text_when_hint).text =
                SimpleDateFormat("dd/MM/yy HH:mm").format(Report.date!!)
        } else {
            (requireView().findViewById<ConstraintLayout>(R.id.when_root).findViewById<ImageView>(R.id.imageView)).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.text_when_hint).text = "<skipped>"
        }

        // When skipped, the hint is shown with "<skipped>". Otherwise the hint is removed and the
        // row is fixed at 68dp converted to pixels, since it has no hint line.
        if (Report.additionalInfoSkipped) {
            (requireView().findViewById<ConstraintLayout>(R.id.additional_information).findViewById<ImageView>(R.id.imageView)).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.additional_information_hint).text = "<skipped>"
            (requireView().findViewById<TextView>(R.id.additional_information_hint)).visibility = View.VISIBLE
        } else {
            (requireView().findViewById<ConstraintLayout>(R.id.additional_information).findViewById<ImageView>(R.id.imageView)).visibility = View.VISIBLE
            (requireView().findViewById<TextView>(R.id.additional_information_hint)).visibility = View.GONE
            (requireView().findViewById<ConstraintLayout>(R.id.additional_information)).layoutParams.height = dpToPx(68)
        }

        if (Report.mediaSkipped) {
            (requireView().findViewById<ConstraintLayout>(R.id.media).findViewById<ImageView>(R.id.imageView)).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.text_media_hint).text = "<skipped>"
        } else {
            // Summarise attached files as "<count> <extension>" per file type
            val map = Report.files.groupBy { val f = File(it.first); return@groupBy f.extension }
            val list = map.map { "${it.value.count()} ${it.key}" }
            val formatted = list.toString().replace("[","").replace("]","")
            requireView().findViewById<TextView>(R.id.text_media_hint).text = formatted
        }

        requireView().findViewById<TextView>(R.id.button_discard).setOnClickListener {
            (requireActivity() as MainActivity).apply { popToRoot(); goToHome() }
        }

        // All of these are read through safe calls, so a missing config yields null. Null never
        // equals 0, so in that case no row is hidden below.
        val timePrompt = Session.config?.data?.timePrompt
        val locationPrompt = Session.config?.data?.locationPrompt
        val descriptionPrompt = Session.config?.data?.descriptionPrompt
        val mediasPrompt = Session.config?.data?.mediasPrompt
        val severityLevelPrompt = Session.config?.data?.severityLevelPrompt
        val additionalQuestionsPrompt = Session.config?.data?.additionalQuestionsPrompt

        if (locationPrompt == 0) {
            requireView().findViewById<ConstraintLayout>(R.id.where_and_when).visibility = View.GONE
        }

        if (timePrompt == 0) {
            requireView().findViewById<ConstraintLayout>(R.id.when_root).visibility = View.GONE
        }

        if (mediasPrompt == 0) {
            requireView().findViewById<ConstraintLayout>(R.id.media).visibility = View.GONE
        }

        // Additional information is hidden only when both the severity and the
        // additional-questions prompts are off; either one alone keeps the row.
        if (severityLevelPrompt == 0 && additionalQuestionsPrompt == 0) {
            requireView().findViewById<ConstraintLayout>(R.id.additional_information).visibility = View.GONE
        }

        val headers = arrayListOf<TextView>(
            requireView().findViewById<TextView>(R.id.summary)
        )

        headers.forEach {
            it.setTextColor(android.graphics.Color.parseColor(Session.getInstance().settingsData.primary_font))
        }

        // Number the visible steps consecutively
        var counter = 1
        // Must run after the visibility checks above, because it numbers only rows that are not
        // GONE. If where_and_when and media are hidden, the other rows read 1, 2 and 3 in list
        // order. Hidden rows keep whatever number the layout gives them.
        arrayListOf(
            requireView().findViewById<ConstraintLayout>(R.id.what_type_of_report),
            requireView().findViewById<ConstraintLayout>(R.id.where_and_when),
            requireView().findViewById<ConstraintLayout>(R.id.when_root),
            requireView().findViewById<ConstraintLayout>(R.id.additional_information),
            requireView().findViewById<ConstraintLayout>(R.id.media)
        ).forEach {
            val textColor = android.graphics.Color.parseColor(Session.getInstance().settingsData.primary_font)
            (it.findViewById<TextView>(R.id.textView2))?.setTextColor(textColor)

            // INVISIBLE rows still count here; only GONE rows are left out of the numbering.
            if (it.visibility != View.GONE) {
                (it.findViewById<TextView>(R.id.textView2))?.text = counter++.toString()
            }

            (it.findViewById<TextView>(R.id.textView4))?.setTextColor(textColor)
        }

        val subheaders = arrayListOf<TextView>(
            requireView().findViewById<TextView>(R.id.text_category_hint),
            requireView().findViewById<TextView>(R.id.text_where_hint),
            requireView().findViewById<TextView>(R.id.text_when_hint),
            requireView().findViewById<TextView>(R.id.text_media_hint),
            requireView().findViewById<TextView>(R.id.additional_information_hint),
        )

        subheaders.forEach {
            it.setTextColor(android.graphics.Color.parseColor(Session.getInstance().settingsData.primary_font))
        }

        val scrollRoot = requireView().findViewById<LinearLayout>(R.id.scroll_root)
        // Only direct children of scroll_root tagged "separator" are recoloured; tagged views
        // nested deeper are not reached by children.
        scrollRoot.children.filter { it.tag == "separator" }.forEach {
            it.setBackgroundColor(android.graphics.Color.parseColor(Session.getInstance().settingsData.primary))
        }

        val bkg_views = arrayListOf<View>(
            requireView().findViewById<FrameLayout>(R.id.cardView),
        )

        bkg_views.forEach {
            // The card background uses the secondary background colour, given to the base class
            // setBackground helper.
            setBackground(it, android.graphics.Color.parseColor(Session.getInstance().settingsData.secondary_bg))
        }

        requireView().findViewById<TextView>(R.id.disclaimer).setTextColor(android.graphics.Color.parseColor(Session.getInstance().settingsData.secondary_font))

        requireView().findViewById<TextView>(R.id.terms_text).setTextColor(android.graphics.Color.parseColor(Session.getInstance().settingsData.primary))

        requireView().findViewById<ImageView>(R.id.button_close).apply {
            this.setColorFilter(android.graphics.Color.parseColor(Session.getInstance().settingsData.primary))
        }

        (requireView().findViewById<TextView>(R.id.button_next).background as? GradientDrawable)?.apply {
            setColor(android.graphics.Color.parseColor(Session.getInstance().settingsData.primary_button))
            setStroke(1, android.graphics.Color.parseColor(Session.getInstance().settingsData.primary_button_outline))
        }

        // The next button is themed like submit: fill, one-pixel outline and button font colour,
        // with the fill and outline skipped if its background is not a GradientDrawable.
        requireView().findViewById<TextView>(R.id.button_next).setTextColor(android.graphics.Color.parseColor(Session.getInstance().settingsData.primary_button_font))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance is
        // returned across configuration changes while the fragment lives.
        viewModel = ViewModelProvider(this).get(SubmitReportViewModel::class.java)
    }

}
