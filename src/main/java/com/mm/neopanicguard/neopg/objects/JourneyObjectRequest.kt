/*
 * Holds a journey's start and finish points and an optional note, and flattens them into string
 * pairs for a request.
 */
package com.mm.neopanicguard.neopg.objects

import com.google.gson.annotations.SerializedName

import org.simpleframework.xml.Element

class JourneyObjectRequest {

    @Element
    var start = StartJourneyXml()

    @Element
    var finish = FinishJourneyXml()

    @SerializedName("note")
    var note: String? = null

    /**
     * The map is an anonymous HashMap subclass filled in its init block. Coordinates are always
     * added, but labels, addresses and the note are added only when non-null. With both labels and
     * the end address set but no start address or note, the map has seven keys.
     */
    fun toMap(): HashMap<String, String> {

        val hashMap = object : HashMap<String, String>() {
            init {
                if (start.label != null) {
                    put("start_label", start.label!!)
                }

                put("start_latitude", start.locationElement.latitude)
                put("start_longitude", start.locationElement.longitude)

                if (start.address != null) {
                    put("start_address", start.address!!)
                }

                if (finish.label != null) {
                    put("end_label", finish.label!!)
                }

                put("end_latitude", finish.locationElement.latitude)
                put("end_longitude", finish.locationElement.longitude)

                if (finish.address != null) {
                    put("end_address", finish.address!!)
                }

                if (note != null) {
                    // The key here is notes, while the JSON name for the same field is note.
                    put("notes", note!!)
                }
            }
        }

        return hashMap
    }
}
