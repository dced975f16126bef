/*
 * UserAvatarMedia links a user to an avatar Media record and carries it across an Android Parcel.
 * writeToParcel writes the fields in declaration order and puts a presence flag before each
 * nullable Int and before the nested Media. The Parcel constructor reads them in the same order
 * and hands the nested part to Media.CREATOR, so Media's own field order is embedded in this
 * layout.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.model.event

import android.os.Parcel
import android.os.Parcelable

data class UserAvatarMedia(
    val created_at: String?,
    val deleted_at: String?,
    val id: Int?,
    val media: Media?,
    val media_id: Int?,
    val updated_at: String?,
    val user_id: Int?
) : Parcelable {
    // Each nullable value is preceded by a presence flag (0 = null).
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readInt().let { if (it == 0) null else Media.CREATOR.createFromParcel(parcel) },
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(created_at)
        parcel.writeString(deleted_at)
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }
        if (media == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Media's fields follow directly; for example, a Media with only url set writes 1,
            // then two null strings, three 0 flags, a null updated_at, the url and a final 0.
            media.writeToParcel(parcel, flags)
        }
        if (media_id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(media_id)
        }
        // Here updated_at sits between media_id and user_id, so if fields move, reorder both this
        // method and the constructor.
        parcel.writeString(updated_at)
        if (user_id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(user_id)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserAvatarMedia> {
        override fun createFromParcel(parcel: Parcel): UserAvatarMedia {
            return UserAvatarMedia(parcel)
        }

        /**
         * The framework calls this for arrays; the slots start null.
         */
        override fun newArray(size: Int): Array<UserAvatarMedia?> {
            return arrayOfNulls(size)
        }
    }
}
