/*
 * Drives category selection one tree level at a time from the categories in Session.config.
 * fillWithData publishes one parent's children through LiveData. onNext records the pick in
 * Report, then pushes another CategoriesFragment if the chosen category has children, passing its
 * id as "parentId". Otherwise it hands off to Router.
 */
package com.dalbedor.reportingtool.viewmodels

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.cache.Session
import com.dalbedor.reportingtool.fragments.CategoriesFragment
import com.dalbedor.reportingtool.fragments.Router
import com.dalbedor.reportingtool.models.Category
import com.dalbedor.reportingtool.models.Report

class CategoriesViewModel : ViewModel() {

    private val _categories = MutableLiveData<@JvmSuppressWildcards List<Category>>()
    val categories: LiveData<@JvmSuppressWildcards List<Category>>
        get() = _categories

    /**
     * A null parentId lists the top-level categories. With no config nothing is posted, so
     * observers keep the previous list.
     */
    fun fillWithData(parentId: Int? = null) {
        Session.config?.data?.categories?.let {
            _categories.postValue(it.filter { it.parentId == parentId })
        }
    }

    fun onNext(fragment: Fragment, categoryId: Int) {
        Report.categoryId = categoryId
        // categoryId must exist in the config, because first() throws when nothing matches.
        val c = Session.config?.data?.categories?.filter { it.id == categoryId }?.first()
        if (c != null) {
            // A top-level pick sets category and clears subcategory. A nested pick sets
            // subcategory.
            if (c.parentId == null) {
                Report.category = c.title
                Report.subcategory = null
            } else {
                // With deeper nesting, category keeps the top-level title while subcategory takes
                // the latest level's title.
                Report.subcategory = c.title
            }
        }
        // Open the next level of categories if the chosen one has children, otherwise move on
        val subcategories = Session.config?.data?.categories?.filter { it.parentId == categoryId }
        if (subcategories.isNullOrEmpty()) {
            Router.onNext(fragment)
        } else {
            val args = Bundle().apply {
                putInt("parentId", categoryId)
            }
            val categoriesFragment = CategoriesFragment()
            categoriesFragment.arguments = args
            fragment.requireActivity().supportFragmentManager.beginTransaction().replace(R.id.content_frame, categoriesFragment, categoriesFragment.javaClass.simpleName).addToBackStack(categoriesFragment.javaClass.simpleName).commitAllowingStateLoss()
        }
    }
}
