/*
 * Lists report categories, either top-level ones or the children of a parentId taken from the
 * arguments, and passes taps on to the view model. The view is reused through getPersistentView.
 * onViewCreated tints the title and the list scrollbar, and onActivityCreated sets up the layout
 * manager, view model and LiveData observer, starts loading and connects the back control to
 * Router.onBack. Each categories emission replaces the adapter.
 */
package com.dalbedor.reportingtool.fragments

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.cache.Session
import com.dalbedor.reportingtool.ReportCategoryAdapter
import com.dalbedor.reportingtool.models.Category
import com.dalbedor.reportingtool.viewmodels.CategoriesViewModel

class CategoriesFragment : BaseFragment() {
    /**
     * Assigned in onActivityCreated before the observer is registered, so onCategories and its
     * click listener can rely on it.
     */
    private lateinit var viewModel: CategoriesViewModel
    /**
     * Replaced on each emission by onCategories. The click listener reads this field when it
     * fires, so it always indexes the adapter that is current.
     */
    private lateinit var adapter: ReportCategoryAdapter

    companion object {
        /**
         * Passes no arguments, so parentId comes out null and top-level categories are loaded.
         */
        fun newInstance() = CategoriesFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return getPersistentView(inflater, container, savedInstanceState, R.layout.categories_fragment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The call is not null-safe, so the layout must contain this textView.
        requireView().findViewById<TextView>(com.mm.neopanicguard.neopg.R.id.textView)
            .setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        if (requireView().findViewById<RecyclerView>(com.mm.neopanicguard.neopg.R.id.recyclerView) != null)
            // Same API 29 gate as in BaseFragment, applied here to the list's scrollbar thumb.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val shapeDrawable = requireView().findViewById<RecyclerView>(com.mm.neopanicguard.neopg.R.id.recyclerView)
                    .verticalScrollbarThumbDrawable
                if (shapeDrawable != null) {
                    shapeDrawable.mutate()
                    shapeDrawable.setTint(Color.parseColor(Session.getInstance().settingsData.primary))
                    shapeDrawable.setTintMode(PorterDuff.Mode.SRC_IN)
                    requireView().findViewById<RecyclerView>(com.mm.neopanicguard.neopg.R.id.recyclerView)
                        .verticalScrollbarThumbDrawable = shapeDrawable
                }
            }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<RecyclerView>(com.mm.neopanicguard.neopg.R.id.recyclerView).layoutManager = LinearLayoutManager(requireActivity())
        // ViewModelProvider(this) scopes the model to the fragment, so the same instance comes
        // back while the fragment lives, including when the view is rebuilt.
        viewModel = ViewModelProvider(this).get(CategoriesViewModel::class.java)
        // viewLifecycleOwner removes the observer when the view is destroyed, so rebuilding the
        // view does not stack duplicate observers.
        viewModel.categories.observe(viewLifecycleOwner, Observer {
                onCategories(it)
        })

        // Bundle.getInt returns 0 for a missing key, so the value is null only when there are no
        // arguments. For example, parentId 7 loads children of 7, while a missing key (0) or -1
        // both end up as null.
        val parentId = arguments?.getInt("parentId")
        if (parentId != null && parentId > 0) {
            viewModel.fillWithData(parentId = parentId)
        } else {
            viewModel.fillWithData(parentId = null)
        }

        // The call is not null-safe, so the layout must contain back_root.
        requireView().findViewById<LinearLayout>(com.mm.neopanicguard.neopg.R.id.back_root).setOnClickListener {
            Router.onBack(this)
        }
    }

    fun onCategories(categories: List<Category>) {
        val listener = object : ItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // position is an index into adapter.categories, and the !! throws if that category
                // has no id.
                val clickedItem = adapter.categories.get(position).id!!
                viewModel.onNext(fragment = this@CategoriesFragment, categoryId = clickedItem)
            }
        }
        adapter = ReportCategoryAdapter(categories, listener, childFragmentManager)
        val root = requireView().findViewById<RecyclerView>(com.mm.neopanicguard.neopg.R.id.recyclerView)
        root.adapter = adapter
    }

    /**
     * Click callback handed to ReportCategoryAdapter; onCategories treats position as an index
     * into adapter.categories.
     */
    interface ItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }
}
