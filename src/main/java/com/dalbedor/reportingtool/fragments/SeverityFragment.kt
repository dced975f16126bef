/*
 * Drives the severity step of a report: three radio buttons pick a low, medium or high severity, a
 * RecyclerView lists extra questions, and skip, back and next controls hand control to
 * SeverityViewModel or Router. onViewCreated fills labels and visibility from Session.config and
 * colours from the session settings. onActivityCreated then creates the view model, observes its
 * questions LiveData and asks it to load data. Each emitted list is shown through a new
 * QuestionAdapter. Click handlers reach viewModel only when tapped, so they rely on
 * onActivityCreated having run first.
 */
package com.dalbedor.reportingtool.fragments

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.cache.Session
import com.dalbedor.reportingtool.QuestionAdapter
import com.dalbedor.reportingtool.viewmodels.SeverityViewModel

class SeverityFragment : BaseFragment() {

    companion object {
        /**
         * Takes no arguments, so the fragment needs no Bundle to start.
         */
        fun newInstance(): SeverityFragment {
            return SeverityFragment()
        }
    }

    /**
     * Assigned in onActivityCreated, which runs after onViewCreated has installed the listeners
     * that use it.
     */
    private lateinit var viewModel: SeverityViewModel
    /**
     * Replaced by a new adapter each time the questions LiveData emits.
     */
    private lateinit var adapter: QuestionAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return getPersistentView(inflater, container, savedInstanceState, R.layout.severity_fragment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns before any setup when viewCreated is false, so the listeners and styling below
        // are skipped on that pass.
        if (!viewCreated) return
        // Each label falls back to a fixed text when config, its data or that label is null.
        requireView().findViewById<RadioButton>(com.mm.neopanicguard.neopg.R.id.radio_low).text =
            Session.config?.data?.severity_level_LOW_label ?: "Incident"
        requireView().findViewById<RadioButton>(com.mm.neopanicguard.neopg.R.id.radio_medium).text =
            Session.config?.data?.severity_level_MEDIUM_label ?: "Serious"
        requireView().findViewById<RadioButton>(com.mm.neopanicguard.neopg.R.id.radio_high).text =
            Session.config?.data?.severity_level_HIGH_label ?: "Life change"

        mutableListOf(
            requireView().findViewById<RadioButton>(com.mm.neopanicguard.neopg.R.id.radio_low),
            requireView().findViewById<RadioButton>(com.mm.neopanicguard.neopg.R.id.radio_medium),
            requireView().findViewById<RadioButton>(com.mm.neopanicguard.neopg.R.id.radio_high)
        ).forEach {
            it.setOnClickListener { view ->
                when (view.id) {
                    // Severity is stored as an index: low is 0, medium is 1 and high is 2.
                    R.id.radio_low -> viewModel.setSeverity(0)
                    R.id.radio_medium -> viewModel.setSeverity(1)
                    R.id.radio_high -> viewModel.setSeverity(2)
                }
                // Passes true only for the tapped button and false for the other two, so all three
                // are updated on every click.
                setCheckedInverse(
                    requireView().findViewById<RadioButton>(com.mm.neopanicguard.neopg.R.id.radio_low),
                    view.id == R.id.radio_low
                )
                setCheckedInverse(
                    requireView().findViewById<RadioButton>(com.mm.neopanicguard.neopg.R.id.radio_medium),
                    view.id == R.id.radio_medium
                )
                setCheckedInverse(
                    requireView().findViewById<RadioButton>(com.mm.neopanicguard.neopg.R.id.radio_high),
                    view.id == R.id.radio_high
                )
            }
        }

        // Calls setCheckedInverse on each button with its current isChecked value, matching what
        // the click handler would pass for the same selection.
        mutableListOf(
            requireView().findViewById<RadioButton>(com.mm.neopanicguard.neopg.R.id.radio_low),
            requireView().findViewById<RadioButton>(com.mm.neopanicguard.neopg.R.id.radio_medium),
            requireView().findViewById<RadioButton>(com.mm.neopanicguard.neopg.R.id.radio_high)
        ).forEach { setCheckedInverse(it!!, it.isChecked) }

        val severityLevelPrompt = Session.config?.data?.severityLevelPrompt
        val additionalQuestionsPrompt = Session.config?.data?.additionalQuestionsPrompt
        // Only an exact 0 hides a section; a null prompt, for example when config is missing,
        // leaves it visible.
        requireView().findViewById<LinearLayout>(com.mm.neopanicguard.neopg.R.id.severity_root).visibility = if (severityLevelPrompt == 0) View.GONE else View.VISIBLE
        requireView().findViewById<RecyclerView>(com.mm.neopanicguard.neopg.R.id.recyclerView).visibility = if (additionalQuestionsPrompt == 0) View.GONE else View.VISIBLE

        // Skip is offered when both prompts are configured and at least one of them is enabled
        if (
            (severityLevelPrompt == 1 && additionalQuestionsPrompt == 0) ||
            (severityLevelPrompt == 0 && additionalQuestionsPrompt == 1) ||
            (severityLevelPrompt == 1 && additionalQuestionsPrompt == 1)
        ) {
            // Skip is only ever made visible here, never hidden, so its other states come from the
            // layout.
            requireView().findViewById<LinearLayout>(com.mm.neopanicguard.neopg.R.id.skip_root).visibility = View.VISIBLE
        }
        requireView().findViewById<LinearLayout>(com.mm.neopanicguard.neopg.R.id.skip_root).setOnClickListener { viewModel.onSkip(this) }
        requireView().findViewById<LinearLayout>(com.mm.neopanicguard.neopg.R.id.back_root).setOnClickListener { Router.onBack(this) }
        requireView().findViewById<TextView>(com.mm.neopanicguard.neopg.R.id.back).setText(R.string.back)
        requireView().findViewById<Button>(com.mm.neopanicguard.neopg.R.id.button_next).setOnClickListener { viewModel.onNext(this) }

        
        // The safe cast gives null when the background is not a GradientDrawable; then the fill
        // and stroke are skipped, but the text colour below is still set.
        val buttonBgDrawable: GradientDrawable? = requireView().findViewById<Button>(com.mm.neopanicguard.neopg.R.id.button_next).background as? GradientDrawable
        if (buttonBgDrawable != null) {
            // Color.parseColor throws IllegalArgumentException if a settings value is not a colour
            // string such as "#FF0000".
            buttonBgDrawable.setColor(Color.parseColor(Session.getInstance().getSettingsData().primary_button))
            buttonBgDrawable.setStroke(1, Color.parseColor(Session.getInstance().getSettingsData().primary_button_outline))
        }
        requireView().findViewById<Button>(com.mm.neopanicguard.neopg.R.id.button_next).setTextColor(Color.parseColor(Session.getInstance().getSettingsData().primary_button_font))
        requireView().findViewById<TextView>(com.mm.neopanicguard.neopg.R.id.textViewTitle).setTextColor(Color.parseColor(Session.getInstance().getSettingsData().primary_font))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(SeverityViewModel::class.java)
        requireView().findViewById<RecyclerView>(com.mm.neopanicguard.neopg.R.id.recyclerView).setLayoutManager(
            LinearLayoutManager(requireActivity()))
        // The observer is registered before fillWithData, so the list it loads reaches
        // onQuestions.
        viewModel.questions.observe(viewLifecycleOwner, this::onQuestions)
        viewModel.fillWithData()
    }

    /**
     * Each call builds a fresh adapter over the given list and swaps it into the RecyclerView.
     */
    fun onQuestions(questions: List<String>) {
        adapter = QuestionAdapter(questions, viewModel, this)
        requireView().findViewById<RecyclerView>(com.mm.neopanicguard.neopg.R.id.recyclerView).setAdapter(adapter)
    }
}
