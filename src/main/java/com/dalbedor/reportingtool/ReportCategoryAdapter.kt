/*
 * Renders category rows with a title, forward arrow, separator and optional hint, and colours them
 * from the session settings. Tapping a row passes the view and its bound position to the
 * CategoriesFragment listener. Tapping the hint icon opens a HintFragment bottom sheet with the
 * category's description and title, shown through the given FragmentManager.
 */
package com.dalbedor.reportingtool

import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.cache.Session
import com.dalbedor.reportingtool.fragments.CategoriesFragment
import com.dalbedor.reportingtool.fragments.HintFragment
import com.dalbedor.reportingtool.models.Category

class ReportCategoryAdapter(val categories: List<Category>, val onClickListener: CategoriesFragment.ItemClickListener
                            , val fragmentManager: FragmentManager) : RecyclerView.Adapter<ReportCategoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.report_category_item_layout, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val category = categories[position]

        holder.title.text = category.title
        holder.title.setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        holder.arrow.setColorFilter(Color.parseColor(Session.getInstance().settingsData.primary_font))
        // The hint icon and the hint text follow the same rule: both are shown only for a
        // non-empty description and hidden when it is null or empty.
        holder.hint.visibility = if (TextUtils.isEmpty(category.description)) View.GONE else View.VISIBLE
        holder.hint_text.visibility = if (!TextUtils.isEmpty(category.description)) View.VISIBLE else View.GONE
        // The hint icon takes the primary colour, while the text, arrow and separator take
        // primary_font.
        holder.hint.setColorFilter(Color.parseColor(Session.getInstance().settingsData.primary))
        holder.hint_text.setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        holder.separator.setBackgroundColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        holder.itemView.setOnClickListener { view -> onClickListener.onItemClick(view, position) }

        // A null description does nothing here. Because the icon is GONE for null or empty
        // descriptions, this sheet normally opens only for a non-empty one.
        holder.hint.setOnClickListener { _ ->
            when (category.description) {

                null -> {

                }

                else -> {
                    val bottomSheet = HintFragment.newInstance(category.description!!, category.title!!)

                    bottomSheet.show(fragmentManager, "")

                }
            }
        }

    }

    override fun getItemCount(): Int {
        return categories.size
    }

    /**
     * Holds the row's views, looked up once per inflated layout so that binding does not search
     * the view tree again. The title uses an id from the com.hbb20 R class.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val title: TextView
        val hint: ImageView
        val hint_text: TextView
        val arrow: ImageView
        val separator: View

        init {

            title = view.findViewById(com.hbb20.R.id.title)
            hint = view.findViewById(R.id.hint)
            arrow = view.findViewById(R.id.forward_arrow)
            separator = view.findViewById(R.id.separator)
            hint_text = view.findViewById(R.id.hint_text)

        }
    }
}
