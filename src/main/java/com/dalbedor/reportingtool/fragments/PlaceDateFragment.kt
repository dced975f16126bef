/*
 * Builds a form that asks where and when something happened and passes the chosen values to a
 * PlaceDateViewModel before moving on. onCreateView inflates the layout under a calendar theme
 * picked from session settings. onViewCreated resets the shared Report, colors the widgets from
 * session settings, wires paired radio buttons that show or hide the map and the date picker, and
 * installs the Next handler that checks the choice and forwards it. The custom* fields hold the
 * picked date and time: setInitialTime seeds them with the current moment, and the calendar and
 * time picker listeners overwrite them. refresh re-reads Report.whereAddress after a delay to
 * switch between the empty and filled address rows.
 */
package com.dalbedor.reportingtool.fragments

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.MainActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.dalbedor.reportingtool.CustomCalendarView
import com.dalbedor.reportingtool.FlareTimePickerDialog
import com.dalbedor.reportingtool.models.Report
import com.dalbedor.reportingtool.viewmodels.PlaceDateViewModel

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PlaceDateFragment : BaseFragment() {

    /**
     * Holds the most recent instance, assigned in onViewCreated; because it is lateinit, reading
     * it before any view has been created throws.
     */
    companion object {
        lateinit var INSTANCE: PlaceDateFragment
    }

    /**
     * Assigned only in onActivityCreated, which runs after onViewCreated, so the click handlers
     * that use it depend on that call having happened before a tap.
     */
    private lateinit var viewModel: PlaceDateViewModel

    /**
     * Waits 500 ms off the main thread, then does the view work on the UI thread. If the fragment
     * is detached or has no view by then, the update is skipped.
     */
    override fun refresh() {
        GlobalScope.launch {
            delay(500)
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                // The empty row and the filled row use opposite tests on the same value, so
                // exactly one of them is visible; null or "" shows the empty row.
                requireView().findViewById<LinearLayout>(R.id.empty_custom_address_root).visibility =
                        if (Report.whereAddress.isNullOrEmpty()) View.VISIBLE else View.GONE
                // Listeners are attached again on each refresh, and both rows lead to the same
                // view model call, whichever row is showing.
                requireView().findViewById<LinearLayout>(R.id.empty_custom_address_root).setOnClickListener {
                    viewModel.onCustomAddress(this@PlaceDateFragment)
                }

                requireView().findViewById<LinearLayout>(R.id.filled_custom_address_root).visibility =
                        if (Report.whereAddress.isNullOrEmpty()) View.GONE else View.VISIBLE

                // The elvis default keeps a null address from reaching the TextView.
                requireView().findViewById<TextView>(R.id.custom_address).text = Report.whereAddress
                        ?: ""

                requireView().findViewById<LinearLayout>(R.id.filled_custom_address_root).setOnClickListener {
                    viewModel.onCustomAddress(this@PlaceDateFragment)
                }
            }
        }
    }

    /**
     * The next five fields are combined by the Next handler into a GregorianCalendar; the month is
     * zero-based (0 is January), as read from Calendar.MONTH and as that constructor expects.
     */
    var customHourOfDay: Int = 0
    var customMinute: Int = 0
    var customYear: Int = 0
    var customMonth: Int = 0
    var customDayOfMonth: Int = 0

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // When calendar_view_light is false the light calendar style wraps the context, when true
        // the dark one; the inflater built from that wrapper is what getPersistentView is given.
        return getPersistentView(
                LayoutInflater.from(ContextThemeWrapper(inflater.context,
                        if (!Session.getInstance().settingsData.calendar_view_light) com.mm.hollieguard.R.style.Widget_CalendarView_Custom_light else com.mm.hollieguard.R.style.Widget_CalendarView_Custom_dark)), container, savedInstanceState, com.mm.hollieguard.R.layout.place_date_fragment
        )
    }

    /**
     * Fills and strokes the background with the primary color, with a stroke width of 1 pixel; if
     * the background is not a GradientDrawable the safe cast gives null and nothing changes.
     */
    fun setPrimaryBackground(view: View) {
        val gradientDrawable = view.background as? GradientDrawable
        gradientDrawable?.setColor(Color.parseColor(Session.getInstance().settingsData.primary))
        gradientDrawable?.setStroke(1, Color.parseColor(Session.getInstance().settingsData.primary));
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set on every call, before the viewCreated early return, so it points at this fragment
        // even when the rest of the setup is skipped.
        INSTANCE = this

        // When viewCreated is false, everything below is skipped, including Report.reset() and
        // every listener.
        if (!viewCreated) return

        // Runs before the address rows below read Report.whereAddress, so they show the state that
        // reset leaves.
        Report.reset()

        // Each Color.parseColor call here parses a settings string and throws
        // IllegalArgumentException on a value it cannot parse, which stops the rest of the setup.
        requireView().findViewById<TextView>(R.id.textViewWhen).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        requireView().findViewById<TextView>(R.id.textViewWhere).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        requireView().findViewById<RadioButton>(R.id.radio_current_location).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        requireView().findViewById<RadioButton>(R.id.radio_different_location).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        requireView().findViewById<RadioButton>(R.id.radio_now).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        requireView().findViewById<RadioButton>(R.id.radio_select_date).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        requireView().findViewById<TextView>(R.id.selectAddress).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        requireView().findViewById<ImageView>(R.id.selectAddressArrow).setColorFilter(Color.parseColor(Session.getInstance().settingsData.primary_font))
        requireView().findViewById<ImageView>(R.id.customAddressArrow).setColorFilter(Color.parseColor(Session.getInstance().settingsData.primary))
        requireView().findViewById<TextView>(R.id.timeLabel).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))
        requireView().findViewById<TextView>(R.id.custom_time).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))

        requireView().findViewById<CustomCalendarView>(R.id.custom_date).setDateTextAppearance(
            if (!Session.getInstance().settingsData.calendar_view_light) com.mm.hollieguard.R.style.CustomCalendarDay_light else com.mm.hollieguard.R.style.CustomCalendarDay_dark)
        requireView().findViewById<CustomCalendarView>(R.id.custom_date).setWeekDayTextAppearance(
            if (Session.getInstance().settingsData.calendar_view_light) com.mm.hollieguard.R.style.CustomCalendarWeek_light else com.mm.hollieguard.R.style.CustomCalendarWeek_dark)

        // The Next button is filled with primary_button and outlined with primary_button_outline,
        // and only when its background is a GradientDrawable.
        var shapeDrawable = requireView().findViewById<Button>(R.id.button_next).background as? GradientDrawable
        shapeDrawable?.setColor(Color.parseColor(Session.getInstance().settingsData.primary_button))
        shapeDrawable?.setStroke(1, Color.parseColor(Session.getInstance().settingsData.primary_button_outline));

        requireView().findViewById<Button>(R.id.button_next).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_button_font))

        // Starting state: current location and now are selected, and the map and date picker are
        // hidden further down until the other option in a pair is picked.
        setChecked(requireView().findViewById(R.id.radio_current_location), true)
        setChecked(requireView().findViewById(R.id.radio_different_location), false)

        setChecked(requireView().findViewById(R.id.radio_now), true)
        setChecked(requireView().findViewById(R.id.radio_select_date), false)

        // Clipping to the background outline makes the map content follow the shape of map_root's
        // background.
        requireView().findViewById<FrameLayout>(R.id.map_root).outlineProvider = ViewOutlineProvider.BACKGROUND
        requireView().findViewById<FrameLayout>(R.id.map_root).clipToOutline = true

        val timePrompt = Session.config?.data?.timePrompt
        val locationPrompt = Session.config?.data?.locationPrompt

        // A missing config makes both prompts null, and null is not 0, so the sections stay
        // visible; only an explicit 0 hides a section.
        requireView().findViewById<ConstraintLayout>(R.id.placeContainer).visibility =
                if (locationPrompt != 0) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.dateContainer).visibility =
                if (timePrompt != 0) View.VISIBLE else View.GONE

        requireView().findViewById<FrameLayout>(R.id.map_root).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.date_root).visibility = View.GONE

        // Only the two frames that start selected are tinted here; the other two frames get a
        // background only when their radio button is clicked.
        setPrimaryBackground(requireView().findViewById(R.id.frame_now))
        setPrimaryBackground(requireView().findViewById(R.id.frame_current_location))

        // Each pair of radio handlers repeats the same steps mirrored: check one button, give its
        // frame the check drawable and tint it, uncheck the other button and clear its frame.
        requireView().findViewById<RadioButton>(R.id.radio_current_location).setOnClickListener {
            setChecked(requireView().findViewById(R.id.radio_current_location), true)
            requireView().findViewById<FrameLayout>(R.id.frame_current_location).background =
                    requireActivity().getDrawable(com.mm.hollieguard.R.drawable.ic_check_background)
            // The tint comes after the drawable is assigned because setPrimaryBackground reads
            // view.background.
            setPrimaryBackground(requireView().findViewById(R.id.frame_current_location))

            setChecked(requireView().findViewById(R.id.radio_different_location), false)
            requireView().findViewById<FrameLayout>(R.id.frame_different_location).background = null
            requireView().findViewById<FrameLayout>(R.id.map_root).visibility = View.GONE
        }

        requireView().findViewById<RadioButton>(R.id.radio_different_location).setOnClickListener {
            setChecked(requireView().findViewById(R.id.radio_different_location), true)
            requireView().findViewById<FrameLayout>(R.id.frame_different_location).background =
                    requireActivity().getDrawable(com.mm.hollieguard.R.drawable.ic_check_background)
            setPrimaryBackground(requireView().findViewById(R.id.frame_different_location))

            setChecked(requireView().findViewById(R.id.radio_current_location), false)
            requireView().findViewById<FrameLayout>(R.id.frame_current_location).background = null
            // Only the different-location choice shows the map; choosing current location hides it
            // again.
            requireView().findViewById<FrameLayout>(R.id.map_root).visibility = View.VISIBLE
        }

        requireView().findViewById<LinearLayout>(R.id.empty_custom_address_root).visibility =
                if (Report.whereAddress.isNullOrEmpty()) View.VISIBLE else View.GONE
        // Inside these lambdas, this still refers to the fragment, so the view model receives the
        // fragment, as it does from refresh.
        requireView().findViewById<LinearLayout>(R.id.empty_custom_address_root).setOnClickListener {
            viewModel.onCustomAddress(this)
        }

        requireView().findViewById<LinearLayout>(R.id.filled_custom_address_root).visibility =
                if (Report.whereAddress.isNullOrEmpty()) View.GONE else View.VISIBLE

        // Unlike refresh, this assignment has no elvis default; a null address simply leaves the
        // TextView empty.
        requireView().findViewById<TextView>(R.id.custom_address).text = Report.whereAddress;

        requireView().findViewById<LinearLayout>(R.id.filled_custom_address_root).setOnClickListener {
            viewModel.onCustomAddress(this)
        }

        requireView().findViewById<RadioButton>(R.id.radio_now).setOnClickListener {
            setChecked(requireView().findViewById(R.id.radio_now), true)
            requireView().findViewById<FrameLayout>(R.id.frame_now).background =
                    requireActivity().getDrawable(com.mm.hollieguard.R.drawable.ic_check_background)
            setPrimaryBackground(requireView().findViewById(R.id.frame_now))

            setChecked(requireView().findViewById(R.id.radio_select_date), false)
            requireView().findViewById<FrameLayout>(R.id.frame_select_date).background = null
            // Choosing now hides the date picker, but the custom* fields keep whatever was picked
            // before.
            requireView().findViewById<LinearLayout>(R.id.date_root).visibility = View.GONE
        }


        requireView().findViewById<RadioButton>(R.id.radio_select_date).setOnClickListener {
            setChecked(requireView().findViewById(R.id.radio_select_date), true)
            requireView().findViewById<FrameLayout>(R.id.frame_select_date).background =
                    requireActivity().getDrawable(com.mm.hollieguard.R.drawable.ic_check_background)
            setPrimaryBackground(requireView().findViewById(R.id.frame_select_date))

            setChecked(requireView().findViewById(R.id.radio_now), false)
            requireView().findViewById<FrameLayout>(R.id.frame_now).background = null
            requireView().findViewById<LinearLayout>(R.id.date_root).visibility = View.VISIBLE
            // Once the date picker is visible, a post delayed by 500 ms scrolls to the bottom if
            // the scroll view can still move down; the view is looked up again at that moment, and
            // a null view skips the scroll.
            requireActivity().runOnUiThread {
                Handler().postDelayed({
                    val scrollView = view?.findViewById<ScrollView>(R.id.scrollView)
                    if (scrollView != null) {
                        if (scrollView.canScrollVertically(1)) {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }
                }, 500)
            }
        }

        // Skip goes straight to viewModel.onSkip without any of the checks that Next runs.
        requireView().findViewById<LinearLayout>(R.id.skip_root).setOnClickListener {
            viewModel.onSkip(this)
        }

        requireView().findViewById<LinearLayout>(R.id.back_root).setOnClickListener {
            Router.onBack(this)
        }
        // back_root is wired to Router.onBack but hidden right after, so it cannot be tapped
        // unless something makes it visible.
        requireView().findViewById<LinearLayout>(R.id.back_root).visibility = View.GONE

        requireView().findViewById<Button>(R.id.button_next).setOnClickListener {
            val scrollView = requireView().findViewById<ScrollView>(R.id.scrollView)
            // A tap while the form can still scroll down only scrolls to the bottom and returns;
            // the checks run on a later tap, once the bottom is reached.
            if (scrollView.canScrollVertically(1)) {
                requireView().findViewById<ScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN);
                return@setOnClickListener
            }

            // The date is handled before the location, so setDate has already been called when the
            // location check below rejects the form.
            if (requireView().findViewById<RadioButton>(R.id.radio_now).isChecked) {
                viewModel.setDate(Date())
            } else {
                // For example, month 0, day 15, hour 9, minute 30 gives 09:30:00 on 15 January in
                // the default time zone; seconds are always zero.
                val cal = GregorianCalendar(customYear, customMonth, customDayOfMonth, customHourOfDay, customMinute)
                // The comparison uses epoch milliseconds, so picking today with a time later than
                // now is rejected even though the calendar's maxDate allows today.
                if (cal.time.time > System.currentTimeMillis()) {
                    val error = "Unable to set date in the future"
                    (requireActivity() as MainActivity).showErrorSnackbar(error)
                    return@setOnClickListener
                }
                viewModel.setDate(cal.time)
            }

            if (requireView().findViewById<RadioButton>(R.id.radio_current_location).isChecked) {
                // With a different location, setCustomLocation is not called here; that path
                // depends only on Report.whereAddress being non-empty.
                viewModel.setCustomLocation(Session.lastLocation)
            } else {
                // A null or empty address shows the error and returns before onNext.
                if (Report.whereAddress.isNullOrEmpty()) {
                    val error = "Please select address or use current location"
                    (requireActivity() as MainActivity).showErrorSnackbar(error)
                    return@setOnClickListener
                }
            }

            viewModel.onNext(this)
        }

        // Seeds the custom fields with the current minute, so choosing select date without
        // touching either picker gives the present time, which passes the future check.
        setInitialTime()

        requireView().findViewById<TextView>(R.id.custom_time).setOnClickListener {
            // The picker opens at the stored hour and minute in 24-hour mode; the callback pads
            // both parts, so hour 7 and minute 5 show as "07:05", and stores them for the Next
            // handler.
            val tpd = FlareTimePickerDialog(requireContext(), TimePickerDialog.OnTimeSetListener { view, hour, minute ->
                requireView().findViewById<TextView>(R.id.custom_time).text =
                        "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
                customHourOfDay = hour
                customMinute = minute
            }, customHourOfDay, customMinute, true)
            // The button colors are set in the show listener because the dialog's buttons are only
            // available once it is shown.
            tpd.setOnShowListener {
                tpd.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary))
                tpd.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary))
            }
            tpd.show()
        }

        // Only the date parts are replaced here; the hour and minute stay as the time picker or
        // setInitialTime left them.
        requireView().findViewById<CustomCalendarView>(R.id.custom_date).setOnDateChangeListener { calendarView, year, month, dayOfMonth ->
            customYear = year
            customMonth = month
            customDayOfMonth = dayOfMonth
        }

        requireView().findViewById<TextView>(R.id.hide_where).setOnClickListener {
            // The toggle keys on alpha being exactly 1f: when the section is fully opaque it is
            // dimmed to 0.25, all its descendants are disabled and the label switches to show; any
            // other alpha restores it.
            if (requireView().findViewById<LinearLayout>(R.id.where_root).alpha == 1f) {
                requireView().findViewById<LinearLayout>(R.id.where_root).alpha = 0.25f
                changeEnableChildren(requireView().findViewById<LinearLayout>(R.id.where_root), false)
                requireView().findViewById<TextView>(R.id.hide_where).setText(com.mm.hollieguard.R.string.show)
            } else {
                requireView().findViewById<LinearLayout>(R.id.where_root).alpha = 1f
                changeEnableChildren(requireView().findViewById<LinearLayout>(R.id.where_root), true)
                requireView().findViewById<TextView>(R.id.hide_where).setText(com.mm.hollieguard.R.string.hide)
            }
        }
        requireView().findViewById<TextView>(R.id.hide_when).setOnClickListener {
            if (requireView().findViewById<LinearLayout>(R.id.when_root).alpha == 1f) {
                requireView().findViewById<LinearLayout>(R.id.when_root).alpha = 0.25f
                changeEnableChildren(requireView().findViewById<LinearLayout>(R.id.when_root), false)
                requireView().findViewById<TextView>(R.id.hide_when).setText(com.mm.hollieguard.R.string.show)
            } else {
                requireView().findViewById<LinearLayout>(R.id.when_root).alpha = 1f
                changeEnableChildren(requireView().findViewById<LinearLayout>(R.id.when_root), true)
                requireView().findViewById<TextView>(R.id.hide_when).setText(com.mm.hollieguard.R.string.hide)
            }
        }
    }

    /**
     * Sets isEnabled on the view, then depth-first on every descendant; a view that is not a
     * ViewGroup only gets its own flag, and visibility is left as it is.
     */
    fun changeEnableChildren(parent: View, enable: Boolean) {
        parent.isEnabled = enable

        if (parent is ViewGroup) {
            val parentGroup: ViewGroup = parent
            val childCount = parentGroup.childCount;

            for (i in 0 until childCount) {
                val child = parentGroup.getChildAt(i);

                changeEnableChildren(child, enable)
            }
        }
    }

    private fun setInitialTime() {

        // maxDate set to now stops the calendar at today; the time of day is still checked in the
        // Next handler.
        requireView().findViewById<CustomCalendarView>(R.id.custom_date).maxDate = System.currentTimeMillis()

        // The values are fields in the local time zone, with the month zero-based, matching what
        // the Next handler feeds to GregorianCalendar.
        val hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val minute = Calendar.getInstance().get(Calendar.MINUTE)
        customHourOfDay = hourOfDay
        customMinute = minute
        customYear = Calendar.getInstance().get(Calendar.YEAR)
        customMonth = Calendar.getInstance().get(Calendar.MONTH)
        customDayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

        requireView().findViewById<TextView>(R.id.custom_time).text =
                hourOfDay.toString().padStart(2, '0') + ":" + minute.toString().padStart(2, '0')
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProvider(this) scopes the view model to this fragment rather than to the
        // activity.
        viewModel = ViewModelProvider(this).get(PlaceDateViewModel::class.java)
    }
}
