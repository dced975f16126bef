/*
 * Holds one event record, together with its linked user and latest location signal, and carries it
 * through Android Parcels so it can be passed between components. writeToParcel writes the fields
 * in declaration order. Creator.createFromParcel reads them back in that same order as positional
 * constructor arguments, so the two sequences form one shared layout. Strings go through
 * writeString and readString, which carry null on their own, while Int and nested Parcelable
 * fields use an extra flag int. The companion CREATOR is what the platform looks up to rebuild
 * instances.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.model.event

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

/**
 * Every property is nullable, so any of them may be absent. The constructor parameter order is
 * also the parcel order, so adding or moving a property means editing writeToParcel and
 * createFromParcel at the same position.
 */
data class Event(
    val additional_address_info: String?,
    val admin_closed_at: String?,
    val alert_at: String?,
    val alert_incident_type: String?,
    val arc_id: Int?,
    val archived: Int?,
    val assigned_staff_id: String?,
    val close_alert_staff_data: String?,
    val created_at: String?,
    val deleted_at: String?,
    val description: String?,
    val device_messaging_id: String?,
    val device_platform: String?,
    val device_state: String?,
    val flag: String?,
    val id: Int?,
    val is_false: Int?,
    val latest_event_location_signal: LatestEventLocationSignal?,
    val mobile_app_auth_token: String?,
    val mobile_app_closed_at: String?,
    val notes: String?,
    val pg_remote_assigned_staff_data: String?,
    val pg_remote_assigned_staff_id: String?,
    val pg_remote_data: String?,
    val pg_remote_id: String?,
    val remote_closed_at: String?,
    val remote_data: String?,
    val remote_id: String?,
    val remote_support_data: String?,
    val staff_assign_time: String?,
    val time_assigned_till: String?,
    val type_id: Int?,
    val updated_at: String?,
    val user: User?,
    val user_device_id: String?,
    val user_id: Int?,
    val user_profile_hidden: Int?
): Parcelable {
    // Nullable non-string values are preceded by a presence flag (0 = null, 1 = value follows)
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(additional_address_info)
        parcel.writeString(admin_closed_at)
        parcel.writeString(alert_at)
        parcel.writeString(alert_incident_type)
        // For example, arc_id = 5 writes the ints 1 and 5, while a null arc_id writes only 0, so
        // the next string starts one int earlier than in the non-null case.
        if (arc_id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(arc_id)
        }
        if (archived == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(archived)
        }
        parcel.writeString(assigned_staff_id)
        parcel.writeString(close_alert_staff_data)
        parcel.writeString(created_at)
        parcel.writeString(deleted_at)
        parcel.writeString(description)
        parcel.writeString(device_messaging_id)
        parcel.writeString(device_platform)
        parcel.writeString(device_state)
        parcel.writeString(flag)
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }
        if (is_false == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(is_false)
        }
        if (latest_event_location_signal == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The nested object's fields are written inline after the flag, with no length prefix,
            // so the reader must consume exactly what this call writes before it reads
            // mobile_app_auth_token.
            latest_event_location_signal.writeToParcel(parcel, flags)
        }
        parcel.writeString(mobile_app_auth_token)
        parcel.writeString(mobile_app_closed_at)
        parcel.writeString(notes)
        parcel.writeString(pg_remote_assigned_staff_data)
        parcel.writeString(pg_remote_assigned_staff_id)
        parcel.writeString(pg_remote_data)
        parcel.writeString(pg_remote_id)
        parcel.writeString(remote_closed_at)
        parcel.writeString(remote_data)
        parcel.writeString(remote_id)
        parcel.writeString(remote_support_data)
        parcel.writeString(staff_assign_time)
        parcel.writeString(time_assigned_till)
        if (type_id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(type_id)
        }
        parcel.writeString(updated_at)
        if (user == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Written inline like the location signal and rebuilt in createFromParcel with
            // User.CREATOR, so both sides must agree on the user layout.
            user.writeToParcel(parcel, flags)
        }
        parcel.writeString(user_device_id)
        if (user_id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(user_id)
        }
        if (user_profile_hidden == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(user_profile_hidden)
        }

    }

    /**
     * Returns 0 to report that the parcel holds no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<Event> {
        override fun createFromParcel(parcel: Parcel): Event {
            // Kotlin evaluates these arguments left to right, so each read lines up with the
            // constructor parameter in the same position, and a missing or extra read shifts every
            // later field.
            return Event(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if(parcel.readInt() == 0 ){
                    null
                } else {
                    parcel.readInt()
                },
                if(parcel.readInt() == 0 ){
                    null
                } else {
                    parcel.readInt()
                },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if(parcel.readInt() == 0 ){
                    null
                } else {
                    parcel.readInt()
                },
                if(parcel.readInt() == 0 ){
                    null
                } else {
                    parcel.readInt()
                },
                if(parcel.readInt() == 0 ){
                    null
                } else {
                    // parcelableCreator returns the CREATOR of LatestEventLocationSignal, which
                    // reads the inline fields that its writeToParcel produced above.
                    parcelableCreator<LatestEventLocationSignal>().createFromParcel(parcel)
                },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if(parcel.readInt() == 0 ){
                    null
                } else {
                    parcel.readInt()
                },
                parcel.readString(),
                if(parcel.readInt() == 0 ){
                    null
                } else {
                    // Reached only after a non-zero flag, so User.CREATOR starts reading exactly
                    // where user.writeToParcel began writing.
                    User.CREATOR.createFromParcel(parcel)
                },
                parcel.readString(),
                if(parcel.readInt() == 0 ){
                    null
                } else {
                    parcel.readInt()
                },
                if(parcel.readInt() == 0 ){
                    null
                } else {
                    parcel.readInt()
                },
            )
        }

        /**
         * Returns an array of the requested size filled with nulls, for the platform to fill when
         * it reads Event arrays.
         */
        override fun newArray(size: Int): Array<Event?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field on Event, which is where Android's Parcel
         * looks up the creator by reflection.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Event> = Creator()
    }
}
