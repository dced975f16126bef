/*
 * SharedLocation is a parcelable record of one shared location: timestamps, a ttl string, ids, an
 * optional nested Event and an optional list of recipients. writeToParcel and the Parcel
 * constructor must agree field for field. Nested Event and recipient objects are written by their
 * own writeToParcel and read back by their creators, so the read and write orders of those types
 * must also match. A list travels as a flag, then a count, then each element.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.model.event

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class SharedLocation(
    val created_at: String?,
    val deleted_at: String?,
    val event: Event?,
    val event_id: Int?,
    val event_shared_location_recipients: List<EventSharedLocationRecipient>?,
    val id: Int?,
    val ttl: String?,
    val updated_at: String?
) : Parcelable {
    // Each nullable value is preceded by a presence flag (0 = null); the list also carries its size.
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt().takeIf { it != 0 }?.let { Event.CREATOR.createFromParcel(parcel) },
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt().let { count -> ArrayList<EventSharedLocationRecipient>(count).apply { repeat(count) { add(parcelableCreator<EventSharedLocationRecipient>().createFromParcel(parcel)) } } },
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(created_at)
        parcel.writeString(deleted_at)
        if (event == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The Event is written inline with no class name, so the reader must already know to
            // call Event.CREATOR after a 1 flag.
            event.writeToParcel(parcel, flags)
        }
        if (event_id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(event_id)
        }
        if (event_shared_location_recipients == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The size goes before the elements so the constructor can size its ArrayList and loop
            // that many times; an empty list writes 1 then 0 and reads back as an empty list, not
            // null.
            parcel.writeInt(event_shared_location_recipients.size)
            event_shared_location_recipients.forEach { it.writeToParcel(parcel, flags) }
        }
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }
        parcel.writeString(ttl)
        parcel.writeString(updated_at)
    }

    override fun describeContents(): Int {
        // Zero means no file descriptors are among the written data.
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SharedLocation> {
        override fun createFromParcel(parcel: Parcel): SharedLocation {
            return SharedLocation(parcel)
        }

        override fun newArray(size: Int): Array<SharedLocation?> {
            return arrayOfNulls(size)
        }
    }
}
