/*
 * Process-wide singleton holding the report being built. Each step writes its own fields, for
 * example CategoriesViewModel sets categoryId, category and subcategory. reset() clears most of
 * them.
 */
package com.dalbedor.reportingtool.models

import android.net.Uri

import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import kotlin.Pair

object Report {

    /**
     * Id of the most recent category pick at any level, not only the top one.
     */
    var categoryId: Int? = null
    var additionalInfoSkipped = false
    var mediaSkipped = false
    var severityLevel: Int? = null
    var lat: Double? = null
    var lon: Double? = null
    var date: Date? = null
    var description: String? = null
    var files: ArrayList<Pair<String, Uri>> = ArrayList()
    var category: String? = null
    var subcategory: String? = null
    var whereAddress: String? = null
    var isAnonymous = false
    var answers: HashMap<Int, Boolean>? = null
    /**
     * additionalInfoSkipped, mediaSkipped and isAnonymous are not touched here, so they carry into
     * the next report.
     */
    fun reset() {
        categoryId = null
        severityLevel = null
        lat = null
        lon = null
        date = null
        description = null
        // This assigns a new list instead of calling clear(), so any reference to the old list
        // keeps its entries.
        files = ArrayList()
        category = null
        subcategory = null
        whereAddress = null
        answers = null
    }
}
