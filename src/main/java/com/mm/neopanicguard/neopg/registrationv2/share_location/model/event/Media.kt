/*
 * Media holds one media record's timestamps, ids, type and url and carries it across an Android
 * Parcel. writeToParcel emits the fields in declaration order, strings directly and each nullable
 * Int as a flag then its value, and the Parcel constructor reads them back in exactly that order,
 * so the two must change together. The companion CREATOR rebuilds instances for the framework and
 * for UserAvatarMedia, which embeds a Media inside its own parcel.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.model.event

import android.os.Parcel
import android.os.Parcelable

data class Media(
    val created_at: String?,
    val deleted_at: String?,
    val id: Int?,
    val parent_id: Int?,
    val type: Int?,
    val updated_at: String?,
    val url: String?,
    val user_id: Int?
) : Parcelable {
    // Each nullable number is preceded by a presence flag (0 = null).
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(created_at)
        parcel.writeString(deleted_at)
        // Example: id = 42 writes 1 then 42, while id = null writes only 0, so the reader must
        // skip the second readInt.
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }
        if (parent_id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(parent_id)
        }
        if (type == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(type)
        }
        parcel.writeString(updated_at)
        parcel.writeString(url)
        if (user_id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(user_id)
        }
    }

    override fun describeContents(): Int {
        // Zero tells the framework the parcel holds no file descriptors.
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Media> {
        override fun createFromParcel(parcel: Parcel): Media {
            return Media(parcel)
        }

        override fun newArray(size: Int): Array<Media?> {
            // Used when unparcelling arrays; every slot starts null and is filled by the caller.
            return arrayOfNulls(size)
        }
    }
}
