/*
 * Shows each question string as a checkbox row and keeps its checked state in SeverityViewModel by
 * list position, so the state outlives row recycling. The fragment's setCheckedInverse is applied
 * both on bind and on every toggle.
 */
package com.dalbedor.reportingtool

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.cache.Session
import com.dalbedor.reportingtool.fragments.BaseFragment
import com.dalbedor.reportingtool.viewmodels.SeverityViewModel

class QuestionAdapter(val questions: List<String>, val viewModel: SeverityViewModel, val fragment: BaseFragment) : RecyclerView.Adapter<QuestionAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.question_item_layout, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {


        val question = questions[position]

        holder.title.text = question
        // The font colour is read from the session settings on every bind; Color.parseColor throws
        // IllegalArgumentException if that string is not a valid colour.
        holder.title.setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        fragment.setCheckedInverse(holder.title, viewModel.getAnswer(position))

        // The answer is keyed by the position captured at bind time, and this listener replaces
        // the one a recycled holder carried from its previous row.
        holder.title.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setAnswer(position, isChecked)
            fragment.setCheckedInverse(holder.title, holder.title.isChecked)
        }
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: CheckBox
        init {

            title = view.findViewById(com.hbb20.R.id.title)
        }


    }
}
