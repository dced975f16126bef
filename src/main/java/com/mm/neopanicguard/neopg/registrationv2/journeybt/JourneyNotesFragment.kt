/*
 * Final journey setup step: a notes field, an optional meeting-end time picker, and a Next button
 * that sends the start-journey request. sendStartJourney copies the start and end points from
 * JourneyModel into Session, builds the request, runs the call synchronously and passes the reply
 * to goToHome. goToHome hides the loading overlay and, on success, opens ActionActivity in a new
 * task. It adds the picker time as extras when the timer switch is on. Session keeps the points,
 * start time and journey flags set here.
 */
package com.mm.neopanicguard.neopg.registrationv2.journeybt

import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.activity.ActionActivity_
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse
import com.mm.neopanicguard.neopg.objects.JourneyJsonResponse
import com.mm.neopanicguard.neopg.objects.JourneyObjectRequest
import com.mm.neopanicguard.neopg.registrationv2.journey.JourneyModel
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import com.mm.neopanicguard.neopg.util.SA
import com.mm.neopanicguard.neopg.util.Utils
import com.dalbedor.reportingtool.Common
import com.segment.analytics.Properties
import org.androidannotations.annotations.EFragment
import org.joda.time.DateTime
import java.io.IOException

@EFragment
open class JourneyNotesFragment : Fragment() {

    companion object {

        @JvmStatic
        fun newInstance() = JourneyNotesFragment_()
    }

    lateinit var timePicker: TimePicker

    /**
     * Built on first access, with whatever context the fragment has at that moment.
     */
    private val apiAction: ServerApiAction by lazy {
        ServerApiAction_(context).apply {
            setRootUrl(RootUrlUtils(context).rootUrl)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_journey_3_notes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val currentTime = DateTime.now().withTimeAtStartOfDay()
        // Duration in seconds from the session's legs, or 600 (ten minutes) when legs or its
        // duration is null.
        val totalTIme = (Session.legs?.duration?.value ?: 10 * 60).toLong()

        // Added to midnight, the duration becomes a clock time: 5400 seconds gives a picker
        // default of 01:30.
        val defaultMeetingEndTime = currentTime.plusSeconds(totalTIme.toInt())

        // Created in code with a themed context and placed into time_picker_root, which stays
        // hidden until the timer switch is on.
        timePicker = TimePicker(ContextThemeWrapper(activity, R.style.Theme_TimePicker))

        requireView().findViewById<FrameLayout>(R.id.time_picker_root).addView(timePicker)

        timePicker.setBackgroundColor(resources.getColor(R.color.transparent))
        timePicker.setIs24HourView(true)
        timePicker.setCurrentHour(defaultMeetingEndTime.hourOfDay)
        // Children of the picker cannot take focus.
        timePicker.descendantFocusability = TimePicker.FOCUS_BLOCK_DESCENDANTS
        timePicker.setCurrentMinute(defaultMeetingEndTime.minuteOfHour)

        timePicker.setOnTimeChangedListener(
            object : TimePicker.OnTimeChangedListener {
                private var prevMin: Int

                init {
                    // Read after the default minute is set above, so the first change compares
                    // against that minute.
                    prevMin = this@JourneyNotesFragment.timePicker.currentMinute
                }

                override fun onTimeChanged(timePicker: TimePicker, hour: Int, minute: Int) {
                    // Keeps the picker off 00:00: when it arrives from minute 1 or 0 it jumps to
                    // minute 59, so stepping down from 00:01 lands on 00:59.
                    if (hour == 0 && minute == 0) {
                        // move from 00:01 to 00:00
                        if (prevMin == 1 || prevMin == 0) {
                            timePicker.currentMinute = 59
                            prevMin = minute
                            return
                        }
                    }

                    if (hour == 0 && minute == 0) {
                        // move from 23:59 to 00:00
                        if (prevMin == 59 || prevMin == 0) {
                            timePicker.currentMinute = 1
                            prevMin = minute
                            return
                        }
                    }

                    // Every change that is not redirected records its minute for the next
                    // comparison.
                    prevMin = minute
                }
            })

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }

        requireView().findViewById<Button>(R.id.button_next).setOnClickListener {
            // The overlay is shown before the request and hidden again at the start of goToHome.
            requireActivity().findViewById<View>(com.mm.hollieguard.R.id.textViewLoadingTitle).visibility = View.GONE
            requireActivity().findViewById<View>(com.mm.hollieguard.R.id.viewLoading).visibility = View.VISIBLE

            sendStartJourney()
        }

        // Enabled from the start, whatever the notes switch shows; the switch toggles it
        // afterwards.
        requireView().findViewById<AppCompatEditText>(R.id.notes_edit_text).apply { isEnabled = true }

        requireView().findViewById<Switch>(R.id.notes_enabled).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<AppCompatEditText>(R.id.notes_edit_text).apply { isEnabled = isChecked }
        }

        requireView().findViewById<LinearLayout>(R.id.picker_root).visibility = View.GONE

        requireView().findViewById<SwitchCompat>(R.id.timer_enabled).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<LinearLayout>(R.id.picker_root).visibility = if (isChecked) View.VISIBLE else View.GONE

            // Posting defers the scroll until the picker has been laid out, so scrolling to the
            // bottom reaches it.
            if (isChecked) requireView().findViewById<ScrollView>(R.id.scroll_view).post {
                requireView().findViewById<ScrollView>(R.id.scroll_view).fullScroll(ScrollView.FOCUS_DOWN)
            }
        }
    }

    open fun sendStartJourney() {
        Session.startPoint = JourneyModel.startPoint
        Session.destinationPoint = JourneyModel.endPoint

        val object_req = JourneyObjectRequest()
        // Addresses are copied only when present; coordinates are always copied, as decimal
        // strings.
        Session.destinationPoint.address?.let {
            object_req.finish.address = it
        }
        object_req.finish.locationElement.latitude = Session.destinationPoint.latLng.latitude.toString()
        object_req.finish.locationElement.longitude = Session.destinationPoint.latLng.longitude.toString()

        object_req.start.localDateTime = Utils.getLocalTimeSqlformap()
        Session.startPoint.address?.let {
            object_req.start.address = it
        }
        object_req.start.locationElement.latitude = Session.startPoint.latLng.latitude.toString()
        object_req.start.locationElement.longitude = Session.startPoint.latLng.longitude.toString()

        val text = requireView().findViewById<AppCompatEditText>(R.id.notes_edit_text).text

        // Empty notes leave note unset on the request.
        if (text != null && text.isNotEmpty()) object_req.note = text.toString()

        // A failed connection counts as no reply.
        val xmlResponse: JourneyJsonResponse? = try {
            // execute() runs the call synchronously; only IOException is turned into null, and
            // other exceptions propagate.
            Common.retrofitPGService.startJourney(object_req.toMap()).execute().body()
        } catch (e: IOException) {
            null
        }

        goToHome(xmlResponse)

        // Recorded after goToHome whatever the reply, even on failure.
        Session.journeyStartTime = System.currentTimeMillis()

        // Analytics are sent only when the reply carries a journey id.
        xmlResponse?.journeyId?.let {
            SA.track(
                SA.Event.event_journey_started,
                Properties().putValue(SA.Property.journey_id.value, it)
                    .putValue(SA.Property.notes.value, JourneyModel.notes),
            )
        }
    }

    /**
     * Packs the picker time and settings as extras for ActionActivity: with the picker at 01:30,
     * hours is 1 and minutes 30. Notes are always empty, and mandown comes from Storage.
     */
    fun getMeetingData(): Bundle {
        val hours = timePicker.currentHour
        val minutes = timePicker.currentMinute

        val options = Bundle()
        options.putBoolean("meetingExtra", true)
        options.putInt("meetingExtraTimeHours", hours)
        options.putInt("meetingExtraTimeMinutes", minutes)
        options.putBoolean("meetingExtraMandown", Storage.getInstance(Session.context).getMandownEnabled())
        options.putString("meetingExtraNotes", "")

        return options
    }

    open fun goToHome(xmlResponse: DefaultJsonResponse?) {
        // Notes are cleared and the loading overlay hidden first, whatever the response.
        JourneyModel.notes = null
        activity?.findViewById<View>(com.mm.hollieguard.R.id.viewLoading)?.visibility = View.GONE

        if (xmlResponse == null) {
            Toast.makeText(requireContext(), getString(R.string.lost_data_connection), Toast.LENGTH_SHORT).show()
        } else {
            if (xmlResponse.isSuccess) {
                Session.isJourneyStart = true
                // isAdded guards requireActivity and requireView; when the fragment is detached,
                // isJourneyStart is already set but no screen opens.
                if (isAdded) {
                    val intent = Intent(requireActivity(), ActionActivity_::class.java)

                    // Meeting extras and the running flag are added only when the timer switch is
                    // on.
                    if (requireView().findViewById<SwitchCompat>(R.id.timer_enabled).isChecked) {
                        intent.putExtras(getMeetingData())
                        Session.isJourneyMeetingRunning_Journey = true
                    }

                    JourneyModel.journeyCreated = true

                    // These flags clear the existing task, so ActionActivity becomes its root and
                    // back does not return to journey setup.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            } else {
                // An unsuccessful reply shows flatError() as a toast.
                Toast.makeText(requireContext(), xmlResponse.flatError(), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
