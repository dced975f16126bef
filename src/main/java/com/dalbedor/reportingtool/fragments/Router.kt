/*
 * Picks the next step of the report flow and shows it in the content frame, leaving out optional
 * steps that the session config switches off. onNext rebuilds the ordered step list on every call,
 * removes every step up to and including the current one, and replaces the frame with the first
 * step left, adding it to the back stack. onBack pops that stack. Each step fragment is a single
 * instance held in this object, so that same instance is shown whenever its step is reached again,
 * until reset swaps in new ones.
 */
package com.dalbedor.reportingtool.fragments

import androidx.fragment.app.Fragment

import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.cache.Session

object Router {
    /**
     * Route order is fixed by onNext, not by the order of these fields; onNext compares the
     * current fragment by type and removes these instances from its list.
     */
    var reportPromptFragment = ReportPromptFragment()
    var categoriesLink = CategoriesFragment()
    var placeLink = PlaceDateFragment()
    var mediaLink = MediaFragment()
    var severityLink = SeverityFragment()
    var reportLink = SubmitReportFragment()

    fun onNext(fragment: Fragment) {
        val fullReportRequired =
            Session.config?.data?.timePrompt

        val reportWitnessAskPrompt =
            Session.config?.data?.locationPrompt

        val descriptionPrompt =
            Session.config?.data?.descriptionPrompt

        val mediaAskPrompt =
            Session.config?.data?.mediasPrompt

        val severityPrompt =
            Session.config?.data?.severityLevelPrompt

        val additionalQuestionsPrompt =
            Session.config?.data?.additionalQuestionsPrompt

        // The base order is place/date, then categories, then optional media, then optional
        // severity, and the submit step always comes last.
        val fragmentQueue = arrayListOf<Fragment>()

        fragmentQueue.add(placeLink)
        fragmentQueue.add(categoriesLink)

        // The media step is skipped only when both prompts are switched off
        if (!(descriptionPrompt == 0 && mediaAskPrompt == 0)
        ) {
            fragmentQueue.add(mediaLink)
        }

        // The severity step is skipped only when both prompts are switched off
        if (!(severityPrompt == 0 && additionalQuestionsPrompt == 0)
        ) {
            fragmentQueue.add(severityLink)
        }

        fragmentQueue.add(reportLink)

        when {
            // FirstFragment, and any type not listed here such as SubmitReportFragment, matches no
            // navigating branch, so nothing is shown.
            fragment is FirstFragment -> {}
            fragment is ReportPromptFragment -> {
                // Nothing has been removed yet, so the first step after the prompt is always
                // placeLink.
                val nextFragment = fragmentQueue[0]
                val ft = fragment.requireActivity().supportFragmentManager.beginTransaction()
                ft.replace(
                    R.id.content_frame,
                    nextFragment,
                    nextFragment.javaClass.simpleName
                )
                ft.addToBackStack(nextFragment.javaClass.simpleName)
                // Committing with state loss allowed lets the step change even after the activity
                // has saved its state, but this transaction may be lost if that state is later
                // restored.
                ft.commitAllowingStateLoss()
            }

            fragment is PlaceDateFragment -> {
                fragmentQueue.remove(placeLink)
                val nextFragment = fragmentQueue[0]
                val ft = fragment.requireActivity().supportFragmentManager.beginTransaction()
                ft.replace(
                    R.id.content_frame,
                    nextFragment,
                    nextFragment.javaClass.simpleName
                )
                ft.addToBackStack(nextFragment.javaClass.simpleName)
                ft.commitAllowingStateLoss()
            }

            fragment is CategoriesFragment -> {
                fragmentQueue.remove(placeLink)
                fragmentQueue.remove(categoriesLink)
                // Example: with both media prompts 0 and severity on, the list is place,
                // categories, severity, report; after these two removals, index 0 is severity.
                val nextFragment = fragmentQueue[0]
                val ft = fragment.requireActivity().supportFragmentManager.beginTransaction()
                ft.replace(
                    R.id.content_frame,
                    nextFragment,
                    nextFragment.javaClass.simpleName
                )
                ft.addToBackStack(nextFragment.javaClass.simpleName)
                ft.commitAllowingStateLoss()
            }

            fragment is MediaFragment -> {
                fragmentQueue.remove(placeLink)
                fragmentQueue.remove(categoriesLink)
                // If media was never added, remove just returns false, so the same removal list
                // works whether or not the step is in the flow.
                fragmentQueue.remove(mediaLink)

                val nextFragment = fragmentQueue[0]
                val ft = fragment.requireActivity().supportFragmentManager.beginTransaction()
                ft.replace(
                    R.id.content_frame,
                    nextFragment,
                    nextFragment.javaClass.simpleName
                )
                ft.addToBackStack(nextFragment.javaClass.simpleName)
                ft.commitAllowingStateLoss()
            }

            fragment is SeverityFragment -> {
                fragmentQueue.remove(placeLink)
                fragmentQueue.remove(categoriesLink)
                fragmentQueue.remove(mediaLink)
                // reportLink is always added and never removed here, so at least one entry is left
                // and index 0 is always there.
                fragmentQueue.remove(severityLink)

                val nextFragment = fragmentQueue[0]
                val ft = fragment.requireActivity().supportFragmentManager.beginTransaction()
                ft.replace(
                    R.id.content_frame,
                    nextFragment,
                    nextFragment.javaClass.simpleName
                )
                ft.addToBackStack(nextFragment.javaClass.simpleName)
                ft.commitAllowingStateLoss()
            }
        }
    }

    fun onBack(fragment: Fragment) {
        // Each forward step was added with addToBackStack, so popping the latest entry brings back
        // the previous step's fragment.
        fragment.requireActivity().supportFragmentManager.popBackStack()
    }

    fun reset() {
        // This makes new place, media, severity and submit fragments; reportPromptFragment and
        // categoriesLink keep their current instances.
        placeLink = PlaceDateFragment()
        mediaLink = MediaFragment()
        severityLink = SeverityFragment()
        reportLink = SubmitReportFragment()
    }
}
