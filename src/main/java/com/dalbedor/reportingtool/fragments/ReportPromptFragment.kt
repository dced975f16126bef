/*
 * Shows a prompt screen whose Next and close buttons pass the fragment to ReportPromptViewModel's
 * onNext and onClose. The view model is obtained in onActivityCreated, after onViewCreated has set
 * the listeners, and is read only when a button is clicked.
 */
package com.dalbedor.reportingtool.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.R as NeopgR
import com.dalbedor.reportingtool.viewmodels.ReportPromptViewModel

class ReportPromptFragment : Fragment() {

    companion object {

        fun newInstance() = ReportPromptFragment()
    }

    private lateinit var viewModel: ReportPromptViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.report_prompt_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(NeopgR.id.button_next).setOnClickListener { view ->
            viewModel.onNext(this)
        }
        requireView().findViewById<ImageView>(NeopgR.id.button_close).setOnClickListener { view ->
            viewModel.onClose(this)
        }
        // Gives the root view an elevation of 2f, which lifts it above views at lower elevation.
        view.elevation = 2f
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ReportPromptViewModel::class.java)
    }

}
