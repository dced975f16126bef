/*
 * Runs an in-app tutorial overlay through one shared presenter. The current Flow maps screen class
 * names to queues of Pages. Assigning appScreen or calling showNextScreen makes showPage pop that
 * screen's next page, set up the registered TutorialView (icon, texts, buttons and a ClippingView
 * cutout) and fade it in. Screens register their overlay with setTutorialView and report highlight
 * areas through addRect or the lateinit position points, which the page branches read to place
 * cutouts. When every queue of a flow is empty, activateNextFlow swaps in its fixed follow-up
 * flow, until TutorialManager.tutorialCompleted stops further pages.
 */
package com.mm.neopanicguard.neopg.registrationv2.tutorial

import android.app.Activity
import android.graphics.Point
import android.graphics.RectF
import android.os.Handler
import android.text.Html
import android.util.TypedValue
import android.view.Display
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.RemoteConfig_
import com.mm.neopanicguard.neopg.activity.ActionActivity
import com.mm.neopanicguard.neopg.activity.DeterrentAlertFragment_
import com.mm.neopanicguard.neopg.activity.MainActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.fragment.HomeFragment
import com.mm.neopanicguard.neopg.fragment.dialogs.OnPermissionsCallback
import com.mm.neopanicguard.neopg.registrationv2.settings.profile.ProfileFragment
import com.mm.neopanicguard.neopg.registrationv2.views.ClippingView
import com.mm.neopanicguard.neopg.util.PermissionUtils

/**
 * Keeps all tutorial state in one mutable object: the current flow, the overlay views per screen,
 * the highlight rectangles and the completion flags. Callers share that state through instance, so
 * a change made by one screen is visible to every other screen.
 */
class TutorialPresenter {

    companion object {
        /**
         * Lazily reads HOLDER.INSTANCE on first access, so the presenter and its property
         * initializers (remote config and Session lookups) run the first time any caller touches
         * instance, not at class load.
         */
        @JvmStatic
        val instance: TutorialPresenter by lazy { HOLDER.INSTANCE }
    }

    /**
     * Holds the single presenter. The object is initialized the first time INSTANCE is read, which
     * only happens through the lazy instance above.
     */
    internal object HOLDER {
        val INSTANCE = TutorialPresenter()
    }

    /**
     * Host activity set by init. addRect, getScreenSize and dpToPx dereference it with !!, so init
     * must run before any of them or before a page that measures the screen is shown.
     */
    var source: Activity? = null
    var index = 0
    /**
     * Precondition: the assigned value must not be null, because value!! throws. A screen that has
     * a view in tutorialViewsMap under its simple class name becomes the active overlay's owner;
     * otherwise the previous tutorialView stays in use.
     */
    var appScreen: TutorialAppScreen? = null
        set(value) {
            field = value
            if (tutorialViewsMap.containsKey(value!!.javaClass.simpleName)) {
                tutorialView = tutorialViewsMap[value.javaClass.simpleName]
            }
            // The check asks whether any screen in the flow still has pages, not whether this
            // screen has one. Assigning a screen with no queued page still runs showPage, which
            // hides the overlay and shows nothing for that screen, and may advance to the next
            // flow.
            if (!TutorialManager.tutorialCompleted && currentFlow?.hasPages() == true) {
                showPage()
            }
        }
    /**
     * Screen points supplied by other code for the journey1, liveLocation1 and checkin cutouts.
     * Reading one before it is assigned throws UninitializedPropertyAccessException, so the owning
     * screen must set it before its page is shown.
     */
    lateinit var shareLocationPosition: Point
    lateinit var journeyPosition: Point
    lateinit var checkInPosition: Point

    /**
     * Highlight areas keyed by RectType, filled only through addRect in this code. A page whose
     * rect is absent shows its text with no rectangular cutout and skips setDrawAbove or
     * setDrawBelow.
     */
    var highlightRectsMap = mutableMapOf<RectType, RectF>()
    /**
     * Overlay views keyed by the screen's simple class name, the same key scheme Flow.pages uses.
     * Registering a second view for the same class replaces the first.
     */
    var tutorialViewsMap = mutableMapOf<String, TutorialView>()

    /**
     * The starting flow depends on the "ec" remote config feature: with it, onboarding (getting
     * started, then the emergency contacts chain); without it, profileOnboarding (getting started,
     * then the profile chain). It is read once, when the singleton is created.
     */
    var currentFlow: Flow? = if (RemoteConfig_.getInstance_(Session.context).hasFeature("ec")) {
        Flow.makeFlow(FlowType.onboarding)
    } else {
        Flow.makeFlow(FlowType.profileOnboarding)
    }
    /**
     * All three flags start true for users past their first login, so their journey1 and
     * liveLocation1 pages are shown normally and resetTutorial's first-time check-in shortcut does
     * not apply. On a first login they start false.
     */
    var journeyCompleted = !Session.getInstance().loginResponse.loginData.isFirstLogin
    var shareLocationCompleted = !Session.getInstance().loginResponse.loginData.isFirstLogin
    var checkInCompleted = !Session.getInstance().loginResponse.loginData.isFirstLogin

    /**
     * This and the following is-checks return false when currentFlow is null, because the safe
     * call yields null and null never equals a FlowType.
     */
    fun isShareLiveLocation() = currentFlow?.flowType == FlowType.liveLocation

    fun isCheckIn() = currentFlow?.flowType == FlowType.checkin

    fun isContactsFlow() = currentFlow?.flowType == FlowType.emergencyContacts

    fun isProfileFlow() = currentFlow?.flowType == FlowType.profileInfo

    /**
     * True only in the two live location end flows and only while at least one of their queues
     * still holds a page. Once liveLocationEnd2 has shown its single page, this turns false.
     */
    fun getHaveToShowLiveSharingActive(): Boolean {
        return (currentFlow?.flowType == FlowType.liveLocationEnd1 || currentFlow?.flowType == FlowType.liveLocationEnd2) && currentFlow?.hasPages() == true
    }

    fun isAlertFlow() = currentFlow?.flowType == FlowType.tutorial

    fun isJourneyFlow() = currentFlow?.flowType == FlowType.journey

    /**
     * True in the tutorial flow once the current screen has no page queued, including when
     * appScreen is null. For example, after tutorialAlert1 is popped for HomeFragment_, that
     * screen's list is empty and this returns true.
     */
    fun getHaveToRaiseAlert() = currentFlow?.flowType == FlowType.tutorial && currentFlow?.getPage(appScreen) == null

    fun isFakeJourney() = currentFlow?.flowType == FlowType.journeyEnd1

    fun isCheckinEnd() = currentFlow?.flowType == FlowType.checkinEnd

    /**
     * Private backing for the active overlay. Both setTutorialView and init write it, and the
     * setter hooks the clip view tap handler each time.
     */
    private var tutorialView: TutorialView? = null
        set(value) {
            field = value
            // A tap on the ClippingView hides its grandparent view, not the clip view itself. The
            // handler is replaced every time a view is assigned, so reassigning the same view does
            // not add a second handler.
            value?.findViewById<ClippingView>(R.id.clipView)?.tapClosure = View.OnClickListener { clipView ->
                (clipView.parent.parent as? View)?.visibility = View.INVISIBLE
            }
        }

    /**
     * A tutorial stage: flowType names it and pages holds, per screen simple class name, the pages
     * still to show on that screen in order. The lists are consumed by removePage, so a Flow
     * instance cannot be replayed; makeFlow must be called again.
     */
    class Flow(
        var flowType: FlowType,
        var pages: MutableMap<String, MutableList<Pages>>
    ) {
        companion object {
            /**
             * Builds a fresh Flow with new mutable maps and lists on every call, so pages popped
             * from an earlier Flow never affect a new one. Keys must match TutorialAppScreen
             * classes' simple names exactly, including any trailing underscore.
             */
            fun makeFlow(flowType: FlowType): Flow {
                return when (flowType) {
                    // The empty flow: hasPages is false, so showPage shows nothing, and
                    // activateNextFlow has no successor for it, so the tutorial stays idle until
                    // resetTutorial.
                    FlowType.none -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf()
                    )
                    // Same first page as onboarding, but followed by onboardingProfile, and its
                    // successor is profileInfo instead of emergencyContacts.
                    FlowType.profileOnboarding -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "HomeFragment_" to mutableListOf(
                                Pages.onboardingGettingStarted,
                                Pages.onboardingProfile,
                            ))
                    )
                    // Trace: on HomeFragment_, gettingStarted is popped and shown, and its next
                    // button calls showNextScreen. That finds onboardingEmergencyContacts1 still
                    // queued and shows it. Popping it empties the flow, so showPage switches to
                    // emergencyContacts.
                    FlowType.onboarding -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "HomeFragment_" to mutableListOf(
                                Pages.onboardingGettingStarted,
                                Pages.onboardingEmergencyContacts1
                            )
                        )
                    )
                    // Pages spread over three screens; each appears when its screen is assigned to
                    // appScreen. The flow ends once all three lists have been popped, whatever the
                    // order of the screens.
                    FlowType.emergencyContacts -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "DrawerAppScreen" to mutableListOf(Pages.onboardingEmergencyContacts2),
                            "ContactsListFragment" to mutableListOf(Pages.onboardingEmergencyContacts3),
                            "AddContactFragment" to mutableListOf(Pages.onboardingEmergencyContacts4),
                        )
                    )
                    FlowType.emergencyContactsEnd -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "ContactsListFragment" to mutableListOf(Pages.onboardingEmergencyContacts5)
                        )
                    )
                    FlowType.profileInfo -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "DrawerAppScreen" to mutableListOf(Pages.onboardingProfileInfo1),
                            "ProfileFragment" to mutableListOf(
                                Pages.onboardingProfileInfo2,
                                Pages.onboardingProfileInfo3
                            )
                        )
                    )
                    FlowType.profileInfoEnd -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "HomeFragment_" to mutableListOf(Pages.tutorialWelcome)
                        )
                    )
                    // Four pages wait on DeterrentAlertFragment_. They advance via next buttons
                    // that call showNextScreen and, for the first of them, via the permissions
                    // callback.
                    FlowType.tutorial -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "HomeFragment_" to mutableListOf(Pages.tutorialAlert1),
                            "DeterrentAlertFragment_" to mutableListOf(
                                Pages.tutorialAlert2,
                                Pages.tutorialAlert5,
                                Pages.tutorialAlert6,
                                Pages.tutorialAlert7
                            )
                        )
                    )
                    FlowType.tutorialEnd -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "HomeFragment_" to mutableListOf(Pages.tutorialAlertEnd1)
                        )
                    )
                    // journey1 is queued for ActionActivity_. On a first login, showPage consumes
                    // it without showing it, through the journeyCompleted check.
                    FlowType.journey -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "ActionActivity_" to mutableListOf(Pages.journey1),
                            "JourneyFirstFragment_" to mutableListOf(Pages.journey3)
                        )
                    )
                    FlowType.journeyEnd1 -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "HomeFragment_" to mutableListOf(Pages.journey4)
                        )
                    )
                    FlowType.journeyEnd2 -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "HomeFragment_" to mutableListOf(Pages.journeyEnd6)
                        )
                    )
                    FlowType.liveLocation -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "HomeFragment_" to mutableListOf(Pages.liveLocation1),
                            "ShareLocationFragment" to mutableListOf(Pages.liveLocation2)
                        )
                    )
                    FlowType.liveLocationEnd1 -> {
                        Flow(
                            flowType = flowType,
                            pages = mutableMapOf(
                                "HomeFragment_" to mutableListOf(Pages.liveLocation3)
                            )
                        )
                    }
                    FlowType.liveLocationEnd2 -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "HomeFragment_" to mutableListOf(Pages.liveLocationEnd)
                        )
                    )
                    FlowType.checkin -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "HomeFragment_" to mutableListOf(Pages.checkin)
                        )
                    )
                    FlowType.checkinEnd -> Flow(
                        flowType = flowType,
                        pages = mutableMapOf(
                            "HomeFragment_" to mutableListOf(Pages.checkinEnd)
                        )
                    )
                }
            }
        }
        /**
         * True when at least one screen still has a page queued. An empty map or a map of empty
         * lists gives false.
         */
        fun hasPages(): Boolean {
            val list = pages.values.filter {
                it.isNotEmpty()
            }
            return list.isNotEmpty()
        }

        /**
         * Peeks without removing: returns the first queued page for the screen's simple class
         * name. Returns null for a null screen, an unknown class name, or an emptied list.
         */
        fun getPage(appScreen: TutorialAppScreen?): Pages? {
            appScreen ?: return null
            val list = pages[appScreen.javaClass.simpleName]
            return list?.firstOrNull()
        }

        /**
         * Pops the first page for the screen; does nothing for a null screen, an unknown name or
         * an empty list. showPage calls it right after getPage, so each page is shown at most once
         * per Flow.
         */
        fun removePage(appScreen: TutorialAppScreen?) {
            appScreen ?: return
            val list = pages[appScreen.javaClass.simpleName]
            list?.removeFirstOrNull()
        }
    }

    /**
     * Makes the view active at once and remembers it under the screen's simple class name, so a
     * later appScreen assignment of that screen class switches back to it.
     */
    fun setTutorialView(tutorialView: TutorialView, appScreen: TutorialAppScreen) {
        this.tutorialView = tutorialView
        tutorialViewsMap[appScreen.javaClass.simpleName] = tutorialView
    }

    /**
     * Precondition: source is set. The rect object passed in is changed in place and stored, so
     * later changes by the caller also change the stored highlight.
     */
    fun addRect(type: RectType, rect: RectF) {
        // Looks up the platform's status bar height dimension. When the identifier is not found (0
        // or below), the height used is 0 and the rect keeps its vertical position.
        val resourceId: Int = source!!.resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (resourceId > 0) {
            source!!.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
        // Shifts the rect up by the status bar height and stretches it to the full display width.
        // Example: status bar 72 px, rect top 300 and bottom 420 on a 1080 px wide display becomes
        // 0, 228, 1080, 348.
        rect.let {
            it.top -= statusBarHeight
            it.bottom -= statusBarHeight
            it.left = 0f
            it.right = getScreenSize().x.toFloat()
            highlightRectsMap[type] = it
        }
    }

    /**
     * Replaces currentFlow with the fixed successor of its type. Chains: onboarding to
     * emergencyContacts, emergencyContactsEnd, profileInfo, profileInfoEnd, tutorial, tutorialEnd;
     * profileOnboarding joins at profileInfo; journey to journeyEnd1 and journeyEnd2; liveLocation
     * to liveLocationEnd1 and liveLocationEnd2; checkin to checkinEnd. For a null flow or an end
     * type without a successor, the current flow is left as is. It shows nothing itself; the new
     * flow's pages appear on the next appScreen assignment or showNextScreen call.
     */
    private fun activateNextFlow() {
        currentFlow = when(currentFlow?.flowType) {
            FlowType.onboarding -> Flow.makeFlow(FlowType.emergencyContacts)
            FlowType.profileOnboarding -> Flow.makeFlow(FlowType.profileInfo)
            FlowType.emergencyContacts -> Flow.makeFlow(FlowType.emergencyContactsEnd)
            FlowType.emergencyContactsEnd -> Flow.makeFlow(FlowType.profileInfo)
            FlowType.profileInfo -> Flow.makeFlow(FlowType.profileInfoEnd)
            FlowType.profileInfoEnd -> Flow.makeFlow(FlowType.tutorial)
            FlowType.tutorial -> Flow.makeFlow(FlowType.tutorialEnd)
            FlowType.journey -> Flow.makeFlow(FlowType.journeyEnd1)
            FlowType.journeyEnd1 -> Flow.makeFlow(FlowType.journeyEnd2)
            FlowType.liveLocation -> Flow.makeFlow(FlowType.liveLocationEnd1)
            FlowType.liveLocationEnd1 -> Flow.makeFlow(FlowType.liveLocationEnd2)
            FlowType.checkin -> Flow.makeFlow(FlowType.checkinEnd)
            else -> return
        }
    }

    /**
     * Must run before any page is shown or any rect is added, because those paths use source with
     * !!. Setting tutorialView here goes through its setter, so the clip view tap handler is
     * installed. index is stored as given.
     */
    fun init(index: Int, source: Activity, tutorialScreen: TutorialView) {
        this.index = index
        this.source = source
        tutorialView = tutorialScreen
    }

    /**
     * Keys for highlightRectsMap. Each page branch reads exactly one of these; a key nobody has
     * added leaves that page without a rectangular cutout.
     */
    enum class RectType {
        emergencyContactsRect,
        addNewContactRect,
        contactDetailsRect,
        profileRect,
        avatarRect,
        journeyFromTo,
        journeyOnHomeScreen,
        liveLocationContact,
        homeScreenLiveLocationStatus,
    }

    /**
     * Stages passed to makeFlow and resetTutorial. activateNextFlow defines the order between
     * them; none, tutorialEnd, journeyEnd2, liveLocationEnd2 and checkinEnd have no successor.
     */
    enum class FlowType {
        none,
        onboarding,
        emergencyContacts,
        emergencyContactsEnd,

        profileOnboarding,
        profileInfo,
        profileInfoEnd,

        tutorial,
        tutorialEnd,

        journey,
        journeyEnd1,
        journeyEnd2,

        liveLocation,
        liveLocationEnd1,
        liveLocationEnd2,

        checkin,
        checkinEnd
    }

    /**
     * Individual overlay pages. Each value has its own branch in showPage's when that sets icon,
     * texts, buttons and cutout.
     */
    enum class Pages {
        onboardingGettingStarted,
        onboardingEmergencyContacts1,
        onboardingEmergencyContacts2,
        onboardingEmergencyContacts3,
        onboardingEmergencyContacts4,
        onboardingEmergencyContacts5,

        onboardingProfile,
        onboardingProfileInfo1,
        onboardingProfileInfo2,
        onboardingProfileInfo3,

        tutorialWelcome,

        tutorialAlert1,
        tutorialAlert2, //Asks for permissions
        tutorialAlert5,
        tutorialAlert6,
        tutorialAlert7,

        tutorialAlertEnd1,

        journey1,
        journey3,
        journey4,

        journeyEnd6,

        liveLocation1,
        liveLocation2,

        liveLocation3,
        liveLocationEnd,

        checkin,
        checkinEnd
    }

    /**
     * Returns the default display size in pixels as reported by Display.getSize. Page branches use
     * it to place cutouts relative to the right and bottom edges.
     */
    private fun getScreenSize(): Point {
        val display: Display = source!!.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size
    }

    /**
     * Converts density-independent pixels using the host's display metrics. Example: at density
     * 3.0, dpToPx(40) returns 120f. Callers truncate with toInt when building points.
     */
    private fun dpToPx(dp: Int): Float {
        val r = source!!.resources
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            r.displayMetrics
        )
    }

    /**
     * Pops and shows the current screen's next page, then advances the flow when it becomes empty.
     * The pop happens before any check, so a page that is skipped by an early return is still
     * consumed.
     */
    private fun showPage() {
        val page = currentFlow?.getPage(appScreen)
        currentFlow?.removePage(appScreen)
        // First time through on a first login, journey1 is consumed silently and the flag is set.
        // The method returns before the overlay reset, so the overlay keeps whatever state it had,
        // and the flow-exhausted check at the end is skipped.
        if(!journeyCompleted && currentFlow?.flowType == FlowType.journey && page == Pages.journey1) {
            journeyCompleted = true
            return
        }
        // Same pattern for liveLocation1: on a first login the page is used up without being shown
        // and the flag is set, so a later resetTutorial(liveLocation) shows it.
        if(!shareLocationCompleted && currentFlow?.flowType == FlowType.liveLocation && page == Pages.liveLocation1) {
            shareLocationCompleted = true
            return
        }

        // Common reset before every page: both images hidden, overlay invisible until the fade-in
        // at the end, skip button shown only to users past their first login (read fresh from
        // Session, not from the cached flags).
        tutorialView?.findViewById<ImageView>(R.id.icon_image_view)?.visibility = View.GONE
        tutorialView?.findViewById<ImageView>(R.id.bottom_image_view)?.visibility = View.GONE
        tutorialView?.visibility = View.INVISIBLE
        tutorialView?.findViewById<Button>(R.id.skipButton)
            ?.setVisibility(if (Session.getInstance().getLoginResponse().getLoginData().isFirstLogin()) View.GONE else View.VISIBLE)

        tutorialView?.findViewById<Button>(R.id.skipButton)?.setText(R.string.skip)
        // Default skip handler for every page: ends the tutorial in TutorialManager and sets the
        // empty none flow, so no further pages appear until resetTutorial. Some branches below
        // replace this handler.
        tutorialView?.findViewById<Button>(R.id.skipButton)?.setOnClickListener {
            TutorialManager.skipTutorial()
            tutorialView?.visibility = View.INVISIBLE
            currentFlow = Flow.makeFlow(FlowType.none)
        }

        // Only values of page that reach a branch change the view; a null page falls through to
        // else and leaves the overlay invisible.
        when (page) {
            Pages.onboardingGettingStarted -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_hand)
                    )

                    tutorialView.findViewById<TextView>(R.id.titleLabel)
                        ?.setText(R.string.tutorial_onboarding_getting_started_title)
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_onboarding_getting_started_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton)
                        .setText(R.string.tutorial_lets_go)

                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    // The only way forward from this page: showNextScreen shows the next queued
                    // HomeFragment_ page, or advances the flow when none is left.
                    tutorialView.findViewById<Button>(R.id.nextButton).setOnClickListener {
                        tutorialView.visibility = View.INVISIBLE
                        showNextScreen()
                    }

                }
            }
            Pages.onboardingEmergencyContacts1 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_phone)
                    )

                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_ec1_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.GONE

                    // Circle near the top-right corner. Example at density 3.0 on a 1080 px wide
                    // screen: center (960, 144) with size argument 195. hideOnTapEnabled and the
                    // clip view tap handler let a tap close the overlay.
                    val x = getScreenSize().x
                    val cutoutPoint = Point((x - dpToPx(40)).toInt(), dpToPx(48).toInt())
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView)
                        .setCircleClipRegion(cutoutPoint, dpToPx(65).toInt())
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).hideOnTapEnabled = true
                }
            }

            Pages.onboardingEmergencyContacts2 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view)
                        .setVisibility(View.VISIBLE)
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_point_down)
                    )
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_ec2_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.GONE

                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    // Highlights the area registered as emergencyContactsRect. With no registered
                    // rect, the cutout region stays cleared from the line above.
                    val rect = highlightRectsMap[RectType.emergencyContactsRect]
                    rect?.let {
                        tutorialView.setDrawAbove(it)
                        tutorialView.findViewById<ClippingView>(R.id.clipView).setRectangleClipRegion(it)
                    }
                    tutorialView.findViewById<ClippingView>(R.id.clipView).hideOnTapEnabled = true

                }
            }

            Pages.onboardingEmergencyContacts3 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view)
                        .setVisibility(View.VISIBLE)
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_point_down)
                    )
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_ec3_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.GONE

                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    // Same layout as the previous page but highlights addNewContactRect; a tap on
                    // the cutout can hide the overlay, and no next button is shown.
                    val rect = highlightRectsMap[RectType.addNewContactRect]
                    rect?.let {
                        tutorialView.setDrawAbove(it)
                        tutorialView.findViewById<ClippingView>(R.id.clipView).setRectangleClipRegion(it)
                    }
                    tutorialView.findViewById<ClippingView>(R.id.clipView).hideOnTapEnabled = true

                }
            }

            Pages.onboardingEmergencyContacts4 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view)
                        .setVisibility(View.VISIBLE)
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_point_down)
                    )
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_ec4_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.GONE

                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    // Highlights contactDetailsRect registered by the contact screen; the page has
                    // no next button, so it ends by tapping.
                    val rect = highlightRectsMap[RectType.contactDetailsRect]
                    rect?.let {
                        tutorialView.setDrawAbove(it)
                        tutorialView.findViewById<ClippingView>(R.id.clipView).setRectangleClipRegion(it)
                    }
                    tutorialView.findViewById<ClippingView>(R.id.clipView).hideOnTapEnabled = true

                }
            }

            Pages.onboardingEmergencyContacts5 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view).visibility =
                        View.GONE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_good_job)
                    )

                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_ec5_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.GONE

                    // resetCenterView runs before the cutout is set. Example at density 3.0:
                    // circle center (210, 165) with size argument 240.
                    tutorialView.resetCenterView()
                    val centerX = dpToPx(70).toInt()
                    val centerY = dpToPx(55).toInt()
                    val cutoutPoint = Point(centerX, centerY)

                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView)
                        .setCircleClipRegion(cutoutPoint, dpToPx(80).toInt())
                    tutorialView.findViewById<ClippingView>(R.id.clipView).hideOnTapEnabled = true

                }
            }

            Pages.onboardingProfile -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_hand)
                    )
                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_profile_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.GONE

                    // Same top-right circle as onboardingEmergencyContacts1, with the profile
                    // subtitle instead.
                    val x = getScreenSize().x
                    val cutoutPoint = Point((x - dpToPx(40)).toInt(), dpToPx(48).toInt())
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView)
                        .setCircleClipRegion(cutoutPoint, dpToPx(65).toInt())
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).hideOnTapEnabled = true

                }
            }
            Pages.onboardingProfileInfo1 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view)
                        .setVisibility(View.VISIBLE)
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_point_down)
                    )
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_profile_info_1_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.GONE

                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    // Uses the profileRect highlight; the explicit invalidate redraws the clip
                    // view after the region change.
                    val rect = highlightRectsMap[RectType.profileRect]
                    rect?.let {
                        tutorialView.setDrawAbove(it)
                        tutorialView.findViewById<ClippingView>(R.id.clipView).setRectangleClipRegion(it)
                    }
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).hideOnTapEnabled = true


                }
            }

            Pages.onboardingProfileInfo2 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.visibility = View.VISIBLE
                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view)
                        .setVisibility(View.VISIBLE)
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_point_down)
                    )
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_profile_info_2_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.GONE

                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    val rect = highlightRectsMap[RectType.avatarRect]
                    rect?.let {
                        tutorialView.setDrawAbove(it)
                        tutorialView.findViewById<ClippingView>(R.id.clipView).setRectangleClipRegion(it)
                    }
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).hideOnTapEnabled = true

                }
            }

            // Last ProfileFragment page of profileInfo. Popping it empties the flow, so at the end
            // of showPage currentFlow becomes profileInfoEnd, whose tutorialWelcome page waits for
            // HomeFragment_.
            Pages.onboardingProfileInfo3 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_good_job)
                    )
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view).visibility =
                        View.GONE

                    tutorialView.findViewById<TextView>(R.id.titleLabel)
                        .setText(source?.getText(R.string.tutorial_profile_info_3_title))
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_profile_info_3_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton)
                        .setText(source?.getString(R.string.tutorial_lets_go))
                    // The skip button is shown here even on a first login, relabelled, and its
                    // handler is replaced below, so it does not end the tutorial.
                    tutorialView.findViewById<Button>(R.id.skipButton).visibility = View.VISIBLE
                    tutorialView.findViewById<Button>(R.id.skipButton)
                        .setText(source?.getString(R.string.tutorial_Ill_do_it_later))
                    // Next only hides the overlay; it does not call showNextScreen, since the flow
                    // has already moved on at the end of showPage.
                    tutorialView.findViewById<Button>(R.id.nextButton).setOnClickListener {
                        tutorialView.visibility = View.INVISIBLE
                    }
                    // Hides the overlay and saves the profile when the current screen is a
                    // ProfileFragment; on any other screen only the overlay is hidden.
                    tutorialView.findViewById<Button>(R.id.skipButton).setOnClickListener {
                        tutorialView.visibility = View.INVISIBLE
                        (appScreen as? ProfileFragment)?.saveProfile()
                    }

                    tutorialView.resetCenterView()
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()

                }
            }

            Pages.tutorialWelcome -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_all_set_up)
                    )
                    tutorialView.findViewById<TextView>(R.id.titleLabel)
                        .setText(source?.getString(R.string.tutorial_welcome_title))
                    // Substitutes the app_name string for the literal {brandname} placeholder
                    // before HTML parsing. Fails with NullPointerException if source is null,
                    // because of the !!.
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text = Html.fromHtml(
                        source?.getString(R.string.tutorial_welcome_subtitle)!!.replace(
                            "{brandname}",
                            Session.context.resources.getString(R.string.app_name)
                        )
                    )
                    tutorialView.findViewById<Button>(R.id.nextButton)
                        .setText(R.string.tutorial_lets_go)

                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()

                }
            }

            Pages.tutorialAlert1 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view)
                        .setImageDrawable(source?.getDrawable(R.drawable.ic_tutorial_alarm))
                    tutorialView.findViewById<TextView>(R.id.titleLabel)
                        .setText(source?.getString(R.string.tutorial_alert_1_title))
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_alert_1_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton)
                        .setText(R.string.tutorial_lets_go)
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.GONE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).hideOnTapEnabled = true

                    //center
                    val x = getScreenSize().x
                    // Circle centered horizontally and raised from the bottom edge. Example at
                    // density 3.0 on a 1080 by 2340 display: center (540, 1818) with size argument
                    // 360.
                    val cutoutPoint = Point((x * 0.5).toInt(), (getScreenSize().y - dpToPx(174)).toInt())
                    tutorialView.findViewById<ClippingView>(R.id.clipView)
                        .setCircleClipRegion(cutoutPoint, dpToPx(120).toInt())
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                }
            }

            // The first DeterrentAlertFragment_ page; advancing depends on the permission state of
            // source at the moment of the tap.
            Pages.tutorialAlert2 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view)
                        .setImageDrawable(source?.getDrawable(R.drawable.ic_tutorial_alarm))
                    tutorialView.findViewById<TextView>(R.id.titleLabel)
                        .setText(source?.getString(R.string.tutorial_alert_2_title))
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_alert_2_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).setText(R.string.next)
                    tutorialView.findViewById<Button>(R.id.nextButton).setOnClickListener {
                        tutorialView.visibility = View.INVISIBLE
                        // When all permissions are already granted this advances at once.
                        // Otherwise it requests them. The callback listener is registered only
                        // when source is an ActionActivity; it advances the tutorial once the
                        // permissions are handled.
                        if (!PermissionUtils.isAllPermissionGranted(source!!)) {
                            (source as? ActionActivity)?.addPermissionsCallbackListener(
                                TutorialPresenterPermissionsCallback(this))
                            // When source is not an ActionActivity, no callback is registered, so
                            // the tutorial only moves on through another call to showNextScreen.
                            PermissionUtils.callPermissions(source!!, PermissionUtils.getAllPermissions())
                        } else {
                            showNextScreen()
                        }
                    }
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                }
            }

            // showNextScreen hides the overlay itself, so this handler does not need to.
            Pages.tutorialAlert5 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view)
                        .setImageDrawable(source?.getDrawable(R.drawable.ic_tutorial_alarm))
                    tutorialView.findViewById<TextView>(R.id.titleLabel)
                        .setText(source?.getString(R.string.tutorial_alert_5_title))
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_alert_5_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).setText(R.string.next)
                    tutorialView.findViewById<Button>(R.id.nextButton).setOnClickListener {
                        showNextScreen()
                    }
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                }
            }

            // No click handler is assigned in this branch; the next button keeps the handler
            // assigned most recently on this view.
            Pages.tutorialAlert6 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view)
                        .setImageDrawable(source?.getDrawable(R.drawable.ic_tutorial_alarm))
                    tutorialView.findViewById<TextView>(R.id.titleLabel)
                        .setText(source?.getString(R.string.tutorial_alert_6_title))
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_alert_6_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).setText(R.string.next)

                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                }
            }

            Pages.tutorialAlert7 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view)
                        .setImageDrawable(source?.getDrawable(R.drawable.ic_tutorial_sound))
                    tutorialView.findViewById<TextView>(R.id.titleLabel)
                        .setText(source?.getString(R.string.tutorial_alert_7_title))
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_alert_7_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).setText(R.string.next)
                    // Last tutorial page. It closes the alert fragment and asks the home fragment
                    // for its next page. By then the tutorial flow is empty and showPage has
                    // already switched currentFlow to tutorialEnd.
                    tutorialView.findViewById<Button>(R.id.nextButton).setOnClickListener {
                        tutorialView.visibility = View.INVISIBLE
                        (appScreen as? DeterrentAlertFragment_)?.finish()
                        ((source as? MainActivity)?.getLastFragment() as? HomeFragment)?.showNextPage()
                    }
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                }
            }

            Pages.tutorialAlertEnd1 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_all_set_up)
                    )

                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<Button>(R.id.skipButton).visibility = View.GONE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_end_1_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton)
                        .setText(R.string.end_tutorial)
                    // Ends the flow visually and asks MainActivity to show its app appearance
                    // prompt; other hosts only get the overlay hidden.
                    tutorialView.findViewById<Button>(R.id.nextButton).setOnClickListener {
                        tutorialView.visibility = View.INVISIBLE
                        (source as? MainActivity)?.tryToShowAppAppearancePrompt()
                    }

                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                }
            }

            Pages.journey1 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view)
                        .setImageDrawable(source?.getDrawable(R.drawable.ic_tutorial_journey))
                    tutorialView.findViewById<TextView>(R.id.titleLabel)
                        .setText(source?.getString(R.string.tutorial_journey_1_title))
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_journey_1_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton)
                        .setText(R.string.tutorial_lets_go)
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.GONE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).hideOnTapEnabled = true
                    // Uses journeyPosition, which must already be assigned. No next button is
                    // shown, so the page ends by tapping the cutout.
                    tutorialView.findViewById<ClippingView>(R.id.clipView)
                        .setCircleClipRegion(journeyPosition, dpToPx(120).toInt())
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                }
            }

            // End page of journeyEnd2; the skip button is hidden and the next button text changes,
            // but no handler is assigned in this branch.
            Pages.journeyEnd6 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_all_set_up)
                    )
                    tutorialView.findViewById<Button>(R.id.skipButton).visibility = View.GONE
                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_journey_end_6_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton)
                        .setText(R.string.end_tutorial)

                    tutorialView.resetCenterView()
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                }
            }

            // Shown on JourneyFirstFragment_ after journey1. The rectangle comes from
            // journeyFromTo, and taps on the cutout do not hide it (hideOnTapEnabled false), so
            // the next button is the way on.
            Pages.journey3 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.visibility = View.VISIBLE
                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view).visibility = View.GONE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_map_pin)
                    )
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_journey_3_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility =
                        View.VISIBLE

                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    // Navigates home first, then after 500 ms on a main-looper-bound Handler calls
                    // showNextScreen. Popping journey3 emptied the journey flow, so that call
                    // finds journeyEnd1 and shows nothing until its page is reached.
                    tutorialView.findViewById<Button>(R.id.nextButton).setOnClickListener {
                        tutorialView.visibility = View.INVISIBLE
                        (source as? MainActivity)?.goToHome()
                        Handler().postDelayed({
                            showNextScreen()
                        }, 500)
                    }
                    val rect = highlightRectsMap[RectType.journeyFromTo]
                    rect?.let {
                        tutorialView.setDrawBelow(it)
                        tutorialView.findViewById<ClippingView>(R.id.clipView).setRectangleClipRegion(it)
                    }
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                    tutorialView.findViewById<ClippingView>(R.id.clipView)
                        .hideOnTapEnabled = false

                }
            }

            // The journeyEnd1 page on HomeFragment_. Next hides the fake view and calls
            // showNextScreen. The flow was already advanced to journeyEnd2 when this page was
            // popped, so that call shows journeyEnd6 on the same screen.
            Pages.journey4 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.visibility = View.VISIBLE
                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view).visibility = View.GONE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_moblie_phone)
                    )
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_journey_4_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    val rect = highlightRectsMap[RectType.journeyOnHomeScreen]
                    rect?.let {
                        tutorialView.setDrawAbove(it)
                        tutorialView.findViewById<ClippingView>(R.id.clipView).setRectangleClipRegion(it)
                    }
                    tutorialView.findViewById<Button>(R.id.nextButton).setOnClickListener {
                        ((source as? MainActivity)?.getLastFragment() as? HomeFragment)?.hideFakeView()
                        showNextScreen()
                    }
                    // Overrides the default skip handler. It ends the tutorial, hides the overlay
                    // and removes the fake view, but does not replace currentFlow.
                    tutorialView.findViewById<Button>(R.id.skipButton).setOnClickListener {
                        TutorialManager.skipTutorial()
                        tutorialView.visibility = View.INVISIBLE
                        ((source as? MainActivity)?.getLastFragment() as? HomeFragment)?.hideFakeView()
                    }
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                    tutorialView.findViewById<ClippingView>(R.id.clipView)
                        .hideOnTapEnabled = false

                }
            }

            // Cutout offset from shareLocationPosition. Example at density 3.0 with the position
            // (900, 2000): center (810, 1889), d 195, and since d / 2 is integer 97, the
            // draw-below rect is 713, 1792, 907, 1986.
            Pages.liveLocation1 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view)
                        .setImageDrawable(source?.getDrawable(R.drawable.ic_map_icon))
                    tutorialView.findViewById<TextView>(R.id.titleLabel)
                        .setText(source?.getString(R.string.tutorial_live_location_1_title))
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_live_location_1_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.GONE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.resetCenterView()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).hideOnTapEnabled = true
                    //make circle
                    val centerX = shareLocationPosition.x - dpToPx(30).toInt()
                    val centerY = (shareLocationPosition.y - dpToPx(37).toInt())
                    // d is used both as the full side of the square passed to setDrawBelow and as
                    // the size argument of the circle, so both stay centered on the same point.
                    val d = dpToPx(65).toInt()
                    tutorialView.setDrawBelow(
                        RectF(
                            (centerX - d / 2).toFloat(),
                            (centerY - d / 2).toFloat(),
                            (centerX + d / 2).toFloat(),
                            (centerY + d / 2).toFloat()
                        )
                    )
                    tutorialView.findViewById<ClippingView>(R.id.clipView)
                        .setCircleClipRegion(
                            Point(centerX, centerY),
                            d
                        )
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                }
            }

            // Shown on ShareLocationFragment. Its next button finishes the hosting activity when
            // the current screen is a Fragment; popping this page moves currentFlow to
            // liveLocationEnd1.
            Pages.liveLocation2 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.visibility = View.VISIBLE
                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view).visibility =
                        View.GONE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_check_icon)
                    )
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_live_location_2_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    val rect = highlightRectsMap[RectType.liveLocationContact]
                    rect?.let {
                        tutorialView.setDrawBelow(it)
                        tutorialView.findViewById<ClippingView>(R.id.clipView).setRectangleClipRegion(it)
                    }
                    tutorialView.findViewById<Button>(R.id.nextButton).setOnClickListener {
                        tutorialView.visibility = View.INVISIBLE
                        (appScreen as? Fragment)?.requireActivity()?.finish()
                    }
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                    tutorialView.findViewById<ClippingView>(R.id.clipView)
                        .hideOnTapEnabled = false

                }
            }

            // liveLocationEnd1's single page, anchored on the home screen live location status
            // rect. Popping it already advanced the flow to liveLocationEnd2.
            Pages.liveLocation3 -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.visibility = View.VISIBLE
                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<ImageView>(R.id.bottom_image_view).visibility =
                        View.GONE
                    // The next button advances to the live location end page.
                    tutorialView.findViewById<Button>(R.id.nextButton).setText(R.string.next)
                    tutorialView.findViewById<Button>(R.id.nextButton).setOnClickListener {
                        showNextScreen()
                    }

                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_point_up)
                    )
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_live_location_3_subtitle))

                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    val rect = highlightRectsMap[RectType.homeScreenLiveLocationStatus]
                    rect?.let {
                        tutorialView.setDrawBelow(it)
                        tutorialView.findViewById<ClippingView>(R.id.clipView).setRectangleClipRegion(it)
                    }

                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                    tutorialView.findViewById<ClippingView>(R.id.clipView)
                        .hideOnTapEnabled = false

                }
            }

            // Reuses the journey end subtitle string; the skip button is hidden, and no click
            // handler is assigned in this branch.
            Pages.liveLocationEnd -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_all_set_up)
                    )
                    tutorialView.findViewById<Button>(R.id.skipButton).visibility = View.GONE
                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_journey_end_6_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton)
                        .setText(R.string.end_tutorial)

                    tutorialView.resetCenterView()
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                }
            }

            // Same construction as liveLocation1, but centered on checkInPosition with only a
            // horizontal shift. Example at density 3.0 with the position (900, 2000): center (810,
            // 2000), size 195.
            Pages.checkin -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view)
                        .setImageDrawable(source?.getDrawable(R.drawable.ic_tutorial_map_pin))
                    tutorialView.findViewById<TextView>(R.id.titleLabel)
                        .setText(source?.getString(R.string.tutorial_checkin_1_title))
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_checkin_1_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.GONE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).hideOnTapEnabled = true
                    //make circle
                    val centerX = checkInPosition.x - dpToPx(30).toInt()
                    val centerY = checkInPosition.y
                    val d = dpToPx(65).toInt()
                    tutorialView.setDrawBelow(
                        RectF(
                            (centerX - d / 2).toFloat(),
                            (centerY - d / 2).toFloat(),
                            (centerX + d / 2).toFloat(),
                            (centerY + d / 2).toFloat()
                        )
                    )
                    tutorialView.findViewById<ClippingView>(R.id.clipView)
                        .setCircleClipRegion(
                            Point(centerX, centerY),
                            d
                        )
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                }

            }

            // Also reuses the journey end subtitle string; reached directly after
            // resetTutorial(checkin) on a first-time check-in, because that path skips the checkin
            // page.
            Pages.checkinEnd -> {
                tutorialView?.let { tutorialView ->
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).visibility =
                        View.VISIBLE
                    tutorialView.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                        source?.getDrawable(R.drawable.ic_tutorial_all_set_up)
                    )
                    tutorialView.findViewById<Button>(R.id.skipButton).visibility = View.GONE
                    tutorialView.findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).text =
                        Html.fromHtml(source?.getString(R.string.tutorial_journey_end_6_subtitle))
                    tutorialView.findViewById<Button>(R.id.nextButton)
                        .setText(R.string.end_tutorial)

                    tutorialView.resetCenterView()
                    tutorialView.findViewById<TextView>(R.id.subtitleLabel).visibility = View.VISIBLE
                    tutorialView.findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    tutorialView.findViewById<ClippingView>(R.id.clipView).clearClipRegions()
                    tutorialView.findViewById<ClippingView>(R.id.clipView).invalidate()
                }
            }

            else -> {}
        }

        // Only a real page is faded in: alpha jumps to 0.05 and animates to 1.0 over 300 ms. A
        // null page leaves the overlay invisible from the reset above.
        if (page != null) {
            tutorialView?.findViewById<ClippingView>(R.id.clipView)?.invalidate()
            tutorialView?.alpha = 0.05f
            tutorialView?.visibility = View.VISIBLE
            tutorialView?.animate()?.alpha(1.0f)?.setDuration(300)
        }

        // Runs after the page is shown, so the last page of a flow is on screen while currentFlow
        // already names its successor. Any handler on that page that calls showNextScreen
        // therefore works on the new flow. A null flow is left alone because the comparison is
        // false.
        if(currentFlow?.hasPages() == false) {
            activateNextFlow()
        }
    }

    /**
     * Hides the overlay, then either advances an exhausted flow (showing nothing yet) or shows the
     * current screen's next page. Once the tutorial is completed, it only hides the overlay.
     */
    fun showNextScreen() {
        tutorialView?.visibility = View.INVISIBLE
        if (TutorialManager.tutorialCompleted) {
            return
        }
        // The condition matches hasPages() == false. With a null currentFlow it is null, not true,
        // so showPage runs and shows nothing.
        if(currentFlow?.pages?.values?.filter { it.isNotEmpty() }?.isEmpty() == true) {
            activateNextFlow()
        } else {
            showPage()
        }
    }

    /**
     * Restarts the tutorial in TutorialManager and sets a fresh flow for the given stage without
     * showing it; pages appear on the next appScreen assignment or showNextScreen call.
     */
    fun resetTutorial(flowType: FlowType) {
        TutorialManager.resetTutorial()
        var type = flowType
        // Onboarding follows the same "ec" feature rule as the initial flow, and restarting it
        // clears all three completion flags, so the first-time behavior in showPage and below
        // applies again.
        if (type == FlowType.onboarding) {
            if (!RemoteConfig_.getInstance_(Session.context).hasFeature(
                    "ec")) {
                type = FlowType.profileOnboarding
            }
            journeyCompleted = false
            shareLocationCompleted = false
            checkInCompleted = false
        }

        // Both this path and the fall-through at the end create a fresh journey flow;
        // journeyCompleted matters later, in showPage, where it decides whether journey1 is shown.
        if (type == FlowType.journey && !journeyCompleted) {
            currentFlow = Flow.makeFlow(type)
            return
        }
        if (type == FlowType.liveLocation && !shareLocationCompleted) {
            currentFlow = Flow.makeFlow(type)
            return
        }
        // First-time check-in goes straight to checkinEnd: the checkin flow is created and
        // immediately advanced, and the flag is set so the next reset shows the checkin page
        // itself.
        if (type == FlowType.checkin && !checkInCompleted) {
            currentFlow = Flow.makeFlow(type)
            activateNextFlow()
            checkInCompleted = true
            return
        }
        // Every other stage, including journey or liveLocation when already completed, simply gets
        // a fresh flow of that type.
        currentFlow = Flow.makeFlow(type)
    }

}

/**
 * Bridges the permission dialog's callback to the presenter: registered by the tutorialAlert2 next
 * button when permissions are missing.
 */
private class TutorialPresenterPermissionsCallback(private val presenter: TutorialPresenter) :
    OnPermissionsCallback {
    /**
     * Advances the tutorial once permissions are handled. showNextScreen returns early if the
     * tutorial was completed in the meantime.
     */
    override fun permissionsHandled() {
        presenter.showNextScreen()
    }
}
