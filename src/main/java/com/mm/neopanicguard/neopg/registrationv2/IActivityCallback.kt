/*
 * Callbacks a host activity gives its fragments: step forward or back, show or hide loading, and
 * present error alerts.
 */
package com.mm.neopanicguard.neopg.registrationv2

import androidx.fragment.app.Fragment

interface IActivityCallback {

    fun onNext(fragment: Fragment, data: Map<String, Any>? = null)

    fun onBack(fragment: Fragment)

    /**
     * Shows loading.
     */
    fun showLoading(title: String)

    /**
     * Hides loading.
     */
    fun hideLoading()

    fun presentAlert(error: String)
}
