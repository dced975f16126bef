/*
 * Lets UserProfile pass through a Parcel. writeToParcel writes gender as a flag followed by its
 * value, then the eight strings, and CREATOR.createFromParcel reads them back in that same
 * sequence through the Parcel constructor.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.model.event

import android.os.Parcel
import android.os.Parcelable

/**
 * The sharer's personal and medical details. gender is the key of the settings' genders map.
 */
data class UserProfile(
    val gender: Int?,
    val medical_info: String?,
    val eye_colour: String?,
    val height: String?,
    val hair_colour: String?,
    val build: String?,
    val ethnicity: String?,
    val nationality: String?,
    val native_language: String?
) : Parcelable {
    // gender is preceded by a presence flag (0 = null).
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Order must mirror the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A Parcel cannot hold a null Int, so the flag lets the reader tell a missing gender from
        // gender 0. For example, gender 2 writes 1 then 2, while a null gender writes only 0.
        if (gender == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(gender)
        }
        // writeString accepts null, so these fields need no presence flag.
        parcel.writeString(medical_info)
        parcel.writeString(eye_colour)
        parcel.writeString(height)
        parcel.writeString(hair_colour)
        parcel.writeString(build)
        parcel.writeString(ethnicity)
        parcel.writeString(nationality)
        parcel.writeString(native_language)
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserProfile> {
        override fun createFromParcel(parcel: Parcel): UserProfile {
            return UserProfile(parcel)
        }

        /**
         * Returns an array of size nulls, as the Parcelable.Creator contract asks of newArray.
         */
        override fun newArray(size: Int): Array<UserProfile?> {
            return arrayOfNulls(size)
        }
    }
}
