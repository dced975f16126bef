package com.mm.neopanicguard.neopg.registrationv2.share_location.emergency

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.registrationv2.share_location.LiveLocationContactsActivity
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.event.SharedLocation
import java.util.Locale

/**
 * The "Info" tab of LiveLocationContactsActivity: when the sharing started, how long it has
 * left, who it is shared with, and the time, place and accuracy of the last location received.
 */
class EmergencyContactInfoFragment : Fragment() {

    /**
     * The host must be LiveLocationContactsActivity; the tab shares its LiveData.
     */
    private val sharedLocationLiveData: MutableLiveData<SharedLocation> by lazy {
        (activity as LiveLocationContactsActivity).sharedLocationLiveData
    }

    companion object {
        @JvmStatic
        fun newInstance(): Fragment = EmergencyContactInfoFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_emergency_contact_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedLocationLiveData.observe(viewLifecycleOwner, ::updateData)
    }

    /**
     * Rebuilds the rows for each update; a missing value shows as an empty row.
     */
    private fun updateData(sharedLocation: SharedLocation?) {
        val container = requireView().findViewById<LinearLayout>(R.id.infoContainer)
        container.removeAllViews()

        val signal = sharedLocation?.event?.latest_event_location_signal
        val recipients = sharedLocation?.event_shared_location_recipients
            ?.mapNotNull { it.name ?: it.email ?: it.phone }
            ?.joinToString(", ")

        addRow(container, getString(R.string.live_location_sharing_since), sharedLocation?.created_at ?: "")
        addRow(container, getString(R.string.live_location_time_left), timeLeft(sharedLocation?.ttl))
        addRow(container, getString(R.string.live_location_shared_with), recipients ?: "")
        addRow(container, getString(R.string.live_location_last_update), signal?.device_utc_time ?: signal?.created_at ?: "")
        addRow(
            container, getString(R.string.live_location_position),
            if (signal?.latitude != null && signal.longitude != null) {
                String.format(Locale.US, "%.5f, %.5f", signal.latitude, signal.longitude)
            } else ""
        )
        addRow(
            container, getString(R.string.live_location_accuracy),
            signal?.accuracy?.let { getString(R.string.live_location_accuracy_value, it.toInt()) } ?: ""
        )
    }

    /**
     * The share's time to live in seconds as H:mm:ss; a share without an end shows as "always".
     */
    private fun timeLeft(ttl: String?): String {
        val seconds = ttl?.toLongOrNull() ?: return ttl ?: ""
        if (seconds <= 0) return getString(R.string.reg_always)
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
    }

    private fun addRow(container: LinearLayout, title: String, value: String) {
        val itemView = layoutInflater.inflate(R.layout.item_user_info_row, container, false)
        itemView.findViewById<TextView>(R.id.title).text = title
        itemView.findViewById<TextView>(R.id.value).text = value
        container.addView(itemView)
    }
}
