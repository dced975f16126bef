/*
 * Shows the journey setup screen over a map and offers one button that either starts or stops a
 * journey. The start and destination areas open Journey2Activity, and the chosen points are read
 * back from JourneyModel on each resume. Starting a journey may first go through a
 * MeetingFragment. It then starts LocationService_, sends the journey to the server and passes the
 * reply to goToHome. goToHome clears JourneyModel and, on success, sets Session.isJourneyStart and
 * opens the action screen. Session.isJourneyStart, read on every resume and tap, switches the
 * screen between setup mode and stop mode.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.ActionActivity_
import com.mm.neopanicguard.neopg.activity.MainActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.fragment.BaseMapFragment
import com.mm.neopanicguard.neopg.fragment.JourneyFragment
import com.mm.neopanicguard.neopg.fragment.MeetingFragment
import com.mm.neopanicguard.neopg.fragment.dialogs.JourneyNotesFragment
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse
import com.mm.neopanicguard.neopg.objects.JourneyJsonResponse
import com.mm.neopanicguard.neopg.objects.JourneyObjectRequest
import com.mm.neopanicguard.neopg.objects.Place
import com.mm.neopanicguard.neopg.service.LocationService_
import com.mm.neopanicguard.neopg.util.SA
import com.mm.neopanicguard.neopg.util.Utils
import com.dalbedor.reportingtool.Common
import com.segment.analytics.Properties

import java.io.IOException
import java.text.DecimalFormat

open class JourneyStartFragment : BaseMapFragment(), JourneyNotesFragment.OnNotesSet {
    /**
     * Created in onViewCreated. getAddress dereferences it with !!, so an address lookup made
     * before that throws.
     */
    var geocoder: Geocoder? = null
    /**
     * The host activity, cast in onViewCreated. stopJourney hands the whole stop over to it.
     */
    var journeyCancel: JourneyFragment.JourneyCancel? = null
    /**
     * Set only when the user chooses Yes in showDialog, which clears it first. When it is
     * non-null, goToHome forwards its meetingData to the action screen.
     */
    var meetingFragment: MeetingFragment? = null
    /**
     * Each of these getters runs findViewById through requireView on every access, so they throw
     * when the fragment has no view.
     */
    private val constraintLayoutStart get() = requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutStart)
    private val constraintLayoutWhereTo get() = requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutWhereTo)
    private val buttonStartJourney get() = requireView().findViewById<Button>(R.id.buttonStartJourney)
    private val textViewAddNotes get() = requireView().findViewById<TextView>(R.id.textViewAddNotes)
    private val textViewStart get() = requireView().findViewById<TextView>(R.id.textViewStart)
    private val textViewEnd get() = requireView().findViewById<TextView>(R.id.textViewEnd)

    companion object {
        // Shared by all instances and set when sendStartJourney begins. The stop tap compares
        // against it. It starts at 0, so the first comparison always passes.
        var startJourneyTimestamp: Long = 0

        @JvmStatic
        fun newInstance(): JourneyStartFragment_ {
            return JourneyStartFragment_()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_journey_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        geocoder = Geocoder(requireContext())
        // The host activity must implement JourneyCancel, or this cast throws ClassCastException.
        journeyCancel = requireActivity() as JourneyFragment.JourneyCancel
        constraintLayoutStart.setOnClickListener {
            Journey2Activity.startActivity(true, requireActivity())
        }
        constraintLayoutWhereTo.setOnClickListener {
            Journey2Activity.startActivity(false, requireActivity())
        }
        // The button can be used only once both points are chosen.
        buttonStartJourney.isEnabled =
            JourneyModel.startPoint != null && JourneyModel.endPoint != null
        if (buttonStartJourney.isEnabled) {
            SA.track(SA.Event.event_journey_set)
        }
        buttonStartJourney.setOnClickListener {
            // There are three cases. A running journey is stopped. A running meeting skips the
            // meeting prompt and the journey starts directly. Otherwise the user is asked whether
            // to add a meeting first.
            if (Session.isJourneyStart) {
                val currentTimeMillis = System.currentTimeMillis()
                // Example: a journey started at t = 10000 ms. A stop tap at 12500 ms, which is
                // 2500 ms later, is ignored. A tap at 13500 ms stops the journey.
                if (currentTimeMillis - startJourneyTimestamp > 3000) { //block start-stop unwanted double click
                    stopJourney()
                    SA.screen(SA.Screen.stopJourney)
                }
            } else if (Session.isMeetingRunning) {
                startJourney()
            } else {
                showDialog()
            }
        }
        textViewAddNotes.setOnClickListener {
            JourneyNotes2Activity.startActivity(
                requireActivity()
            )
        }
    }

    override fun setUpMap(googleMap: GoogleMap) {
        super.setUpMap(googleMap)
        initMapView()
    }

    /**
     * Hides the my-location button and centres the camera on Session.myCurrentLocation at zoom 13.
     * Both steps are skipped while mMap is null.
     */
    private fun initMapView() {
        if (mMap != null) {
            mMap!!.uiSettings.isMyLocationButtonEnabled = false
        }
        if (mMap != null) {
            mMap!!.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    Session.myCurrentLocation.latLng, 13f
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // During an active journey the button stays enabled so it can act as the stop button,
        // whatever JourneyModel holds.
        if (Session.isJourneyStart) {
            buttonStartJourney.isEnabled = true
            SA.screen(SA.Screen.activeJourney)
        } else {
            SA.screen(SA.Screen.journeyHome)
            buttonStartJourney.isEnabled =
                JourneyModel.startPoint != null && JourneyModel.endPoint != null
            if (buttonStartJourney.isEnabled) {
                SA.screen(SA.Screen.journeyConfirmation)
            }
        }
        // During a journey the point pickers and the notes link are hidden and the button reads
        // stop.
        constraintLayoutStart.setVisibility(if (Session.isJourneyStart) View.GONE else View.VISIBLE)
        constraintLayoutWhereTo.setVisibility(if (Session.isJourneyStart) View.GONE else View.VISIBLE)
        textViewAddNotes.setVisibility(if (Session.isJourneyStart) View.GONE else View.VISIBLE)
        buttonStartJourney.setText(if (Session.isJourneyStart) R.string.stop_journey else R.string.start_journey)
        val startPoint = JourneyModel.startPoint

        if (startPoint != null) {
            // Without an address, the point is shown as coordinates with four decimals. For
            // example, 51.5, -0.25 becomes "51.5000, -.2500", because the pattern requires no
            // integer digit.
            if (!startPoint.address.isBlank()) {
                textViewStart.setText(startPoint.address)
            } else {
                val decimalFormat = DecimalFormat("###.0000")
                textViewStart.setText(
                    decimalFormat.format(startPoint.latLng.latitude) + ", " +
                            decimalFormat.format(startPoint.latLng.longitude)
                )
            }
        }
        // When no start point is chosen, the current location is reverse-geocoded and stored as
        // the start. A stored latitude of exactly 0.0 skips the lookup.
        if (startPoint == null && (Session.myCurrentLocation.latLng.latitude == 0.0).not()) {
            val latLng = Session.myCurrentLocation.latLng
            getAddressByCoord(latLng)
        }
        val endPoint = JourneyModel.endPoint
        if (endPoint != null) {
            // The same display rule as for the start point: the address, or else the formatted
            // coordinates.
            if (!endPoint.address.isBlank()) {
                textViewEnd.setText(endPoint.address)
            } else {
                val decimalFormat = DecimalFormat("###.0000")
                textViewEnd.text = (
                        decimalFormat.format(endPoint.latLng.latitude) + ", " +
                                decimalFormat.format(endPoint.latLng.longitude)
                        )
            }
        }
    }

    private fun stopJourney() {
        // Stopping is left entirely to the host activity's onJourneyCancel. Session is not touched
        // here.
        journeyCancel!!.onJourneyCancel()
    }

    fun startJourney() {
        if (buttonStartJourney != null) {
            // Disabled so that repeated taps cannot send a second start request. goToHome enables
            // it again.
            buttonStartJourney!!.isEnabled = false
        }
        startLocationServiceWithStopJourney(false) //run before call sendStartJourney
        sendStartJourney()
        // A second start of LocationService_, carrying the UPDATE_LOCATION_JOURNEY_ALARM extra,
        // follows the server call.
        startJourneyTracking()
    }

    fun startLocationServiceWithStopJourney(isStopJourney: Boolean) {
        val locationStartIntent = Intent(requireContext(), LocationService_::class.java)
        // Carries isStopJourney under the key journeyStop. startJourney passes false.
        locationStartIntent.putExtra("journeyStop", isStopJourney)
        Utils.startForegroundService(requireContext().applicationContext, locationStartIntent)
    }

    private fun startJourneyTracking() {
        val intent = Intent(requireContext(), LocationService_::class.java).apply {
            putExtra("UPDATE_LOCATION_JOURNEY_ALARM", true)
        }
        Utils.startForegroundService(requireContext().applicationContext, intent)
    }

    private fun showDialog() {
        // Cleared so that a journey started with No carries no meeting data left from an earlier
        // Yes.
        meetingFragment = null
        val builder =
            AlertDialog.Builder(
                requireContext()
            )
                .setCancelable(false)
                .setTitle(getString(R.string.home_journey))
                .setMessage(R.string.add_meeting_to_journey)
                .setPositiveButton(
                    getString(R.string.yes)
                ) { dialog: DialogInterface?, which: Int ->
                    addMeetingFragment()
                }
                .setNegativeButton(
                    getString(R.string.no)
                ) { dialog: DialogInterface?, which: Int ->
                    startJourney()
                }
        // Cancellation is turned off on both the builder and the dialog, so only Yes or No closes
        // it.
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun addMeetingFragment() {
        val view = view
        // Hides the soft keyboard before the fragments are swapped. This step is skipped when the
        // view is gone.
        if (view != null) {
            val imm = requireContext().getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager?
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
        meetingFragment = MeetingFragment.newInstance(true)
        SA.screen(SA.Screen.journeyDuration)
        val fragmentManager = requireActivity().supportFragmentManager
        // MeetingFragment replaces the content frame and is added to the back stack, so popping
        // the back stack returns to this fragment.
        fragmentManager.beginTransaction()
            .replace(R.id.content_frame, meetingFragment!!, "MeetingFragment")
            .addToBackStack("MeetingFragment").commitAllowingStateLoss()
        // commitAllowingStateLoss is asynchronous, so the transaction has not yet run when this
        // listener is assigned.
        meetingFragment!!.timerSetListener =
            MeetingFragment.TimerSetListener { maxInterval, maxActivity, isJourney, meetingName ->
                fragmentManager.popBackStackImmediate()
                // The callback's arguments are ignored. startJourney runs with meetingFragment
                // still set, so goToHome can forward the meeting's data.
                startJourney()
            }
    }

    open fun sendStartJourney() {
        // Marks the start time used by the 3000 ms stop guard on the button.
        startJourneyTimestamp = System.currentTimeMillis()
        // Copied into Session because goToHome clears JourneyModel.
        Session.startPoint = JourneyModel.startPoint
        Session.destinationPoint = JourneyModel.endPoint
        val data = JourneyObjectRequest()
        // An address is copied only when it is present. Coordinates are always sent as decimal
        // strings; for example, 51.5 becomes "51.5".
        if (Session.destinationPoint.address != null) {
            data.finish.address = (Session.destinationPoint.address)
        }
        data.finish.locationElement.latitude =
            Session.destinationPoint.latLng.latitude.toString()

        data.finish.locationElement.longitude =
            Session.destinationPoint.latLng.longitude.toString()

        // Only the start carries a timestamp.
        data.start.localDateTime = Utils.getLocalTimeSqlformap()
        if (Session.startPoint.address != null) {
            data.start.address = (Session.startPoint.address)
        }
        data.start.locationElement.latitude = (Session.startPoint.latLng.latitude.toString())
        data.start.locationElement.longitude = (Session.startPoint.latLng.longitude.toString())
        data.note = JourneyModel.notes

        // execute() blocks the calling thread until the reply arrives. body() is null for a
        // non-2xx reply. goToHome then runs for every outcome, including null.
        // Read now: goToHome, posted to the UI thread, clears JourneyModel.notes.
        val notes = JourneyModel.notes
        // A failed connection counts as no reply.
        val xmlResponse = try {
            Common.retrofitPGService.startJourney(data.toMap()).execute().body() as JourneyJsonResponse?
        } catch (e: IOException) {
            null
        }
        // Called before the analytics event, so JourneyModel is already cleared by the time the
        // event is tracked.
        goToHome(xmlResponse)
        // The started event is sent only for a parsed reply that carries a journeyId, whether or
        // not isSuccess is set.
        xmlResponse?.let { validXmlResponse ->
            validXmlResponse.journeyId?.let {
                SA.track(
                    SA.Event.event_journey_started,
                    Properties()
                        .putValue(SA.Property.journey_id.value, it)
                        .putValue(SA.Property.notes.value, notes)
                )
            }
        }
    }

    open fun goToHome(xmlResponse: DefaultJsonResponse?) {
        val buttonStartJourney = requireView().findViewById<Button>(R.id.buttonStartJourney)
        // Enables again the button that startJourney disabled.
        if (buttonStartJourney != null) {
            buttonStartJourney.isEnabled = true
        }
        // The host activity must be MainActivity. The Home tab is selected for every outcome.
        if (isAdded) {
            val activity = requireActivity() as MainActivity
            activity.tabSelected(activity.btnHome)
        }
        // The picked points and notes are cleared for every outcome, including failure, so a retry
        // needs them chosen again.
        JourneyModel.startPoint = null
        JourneyModel.endPoint = null
        JourneyModel.notes = null

        // A null reply and a reply without isSuccess show the same toast.
        if (xmlResponse == null) {
            Toast.makeText(requireContext(), getString(R.string.lost_data_connection), Toast.LENGTH_SHORT).show()
        } else if (xmlResponse.isSuccess) {
            // From here on, onResume and the button treat the journey as running.
            Session.isJourneyStart = true

            if (isAdded) {
                val i = Intent(requireActivity(), ActionActivity_::class.java)
                if (meetingFragment != null) {
                    // The meeting's data travels with the intent, and the combined
                    // journey-and-meeting flag is set.
                    i.putExtras(meetingFragment!!.meetingData)
                    Session.isJourneyMeetingRunning_Journey = true
                }
                // These flags start ActionActivity_ in a new task and clear the current back
                // stack.
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(i)
            }
        } else {
            Toast.makeText(requireContext(), getString(R.string.lost_data_connection), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        // Map drawing follows Session.isJourneyStart: the journey overlays while a journey runs,
        // and the danger zones otherwise.
        if (Session.isJourneyStart) {
            animateToPoints()
            drawOnMap()
        } else {
            drawDangerZones()
        }
    }

    override fun onNoteTextSet(note: String?) {
        TODO("Not yet implemented")
    }

    /**
     * Reverse-geocodes a single result and joins its address lines with the platform line
     * separator. No result gives an empty string. An address with no lines gives an empty string
     * too, because the loop range is empty. Geocoder failures surface as IOException.
     */
    @Throws(IOException::class)
    fun getAddress(latLng: LatLng): String {
        val addresses =
            geocoder!!.getFromLocation(latLng.latitude, latLng.longitude, 1)
        if (addresses != null && !addresses.isEmpty()) {
            val address = addresses[0]
            val addressFragments =
                ArrayList<String?>()
            for (i in 0..address.maxAddressLineIndex) {
                addressFragments.add(address.getAddressLine(i))
            }
            return TextUtils.join(
                System.getProperty("line.separator"),
                addressFragments
            )
        }
        return ""
    }

    /**
     * Stores the location as JourneyModel.startPoint even when no address was found, so later
     * resumes show it as coordinates without geocoding again. The text update is posted to the UI
     * thread. An IOException is only logged and leaves the start point unset.
     */
    open fun getAddressByCoord(latLng: LatLng) {
        try {
            val addressString = getAddress(latLng)
            val place = Place()
            place.address = addressString
            place.latLng = latLng
            JourneyModel.startPoint = place

            if (isAdded && textViewStart != null) {
                requireActivity().runOnUiThread {
                    if (!place.address.isBlank()) {
                        textViewStart.setText(place.address)
                    } else {
                        val decimalFormat = DecimalFormat("###.0000")
                        textViewStart.setText(
                            decimalFormat.format(place.latLng.latitude) + ", " +
                                    decimalFormat.format(place.latLng.longitude)
                        )
                    }
                }
            }
        } catch (e: IOException) {
            Log.d(JourneyFragment.TAG, "getAddressByCoord: e = " + e.message)
        }
    }
}
