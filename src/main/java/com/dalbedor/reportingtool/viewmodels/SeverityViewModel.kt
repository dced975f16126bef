/*
 * Collects a severity level and yes/no answers to the extra questions taken from Session.config.
 * onNext writes both into Report before moving forward, while onSkip only marks the extra
 * information as skipped.
 */
package com.dalbedor.reportingtool.viewmodels

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mm.neopanicguard.neopg.cache.Session
import com.dalbedor.reportingtool.fragments.Router
import com.dalbedor.reportingtool.models.Report

class SeverityViewModel : ViewModel() {
    private val mutableQuestions = MutableLiveData<List<String>>()
    val questions: LiveData<List<String>> get() = mutableQuestions
    private var severity = 0
    /**
     * Keyed by question position; positions with no entry read as false in getAnswer.
     */
    var answers: java.util.HashMap<Int, Boolean> = HashMap()

    /**
     * Posts only when the config and its question list are present; otherwise questions stays
     * unset.
     */
    fun fillWithData() {
        Session.config?.data?.additionalQuestionsJson?.let { questions ->
            mutableQuestions.postValue(questions)
        }
    }

    fun onSkip(fragment: Fragment) {
        Report.additionalInfoSkipped = true
        Router.onNext(fragment)
    }

    fun onNext(fragment: Fragment) {
        Report.additionalInfoSkipped = false
        Report.answers = answers
        // Defaults to 0 when setSeverity was never called.
        Report.severityLevel = severity
        Router.onNext(fragment)
    }

    fun setAnswer(position: Int, checked: Boolean) {
        answers[position] = checked
    }

    fun getAnswer(position: Int): Boolean {
        return answers[position] ?: false
    }

    fun setSeverity(value: Int) {
        severity = value
    }
}
