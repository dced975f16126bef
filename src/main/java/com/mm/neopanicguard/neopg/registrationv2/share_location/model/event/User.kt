/*
 * Holds one user record with many nullable fields and lets Android move it between components as a
 * Parcelable. writeToParcel writes every field in declaration order, and the private constructor
 * reads them back in exactly that order. Android then rebuilds the object through CREATOR. Strings
 * go through writeString and readString, which carry null themselves. Nullable Ints, the avatar
 * list and the nested profile each need an extra presence int before their data. Because the
 * stream has no field names, any added, removed or reordered field must change the writer and the
 * constructor at the same position.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.model.event

import android.os.Parcel
import android.os.Parcelable

/**
 * As a data class, equals, hashCode, toString and copy cover all of these constructor properties.
 * The avatar list is compared by its contents, and the nested profile by its own equals.
 */
data class User(
	val MFA_code: String?,
	val MFA_created_at: String?,
	val agent_name: String?,
	val agree_to_terms: Int?,
	val app_version: String?,
	val arc_id: Int?,
	val auto_login_hash: String?,
	val avatar: String?,
	val coupon_code_id: String?,
	val coupon_code_used_at: String?,
	val created_at: String?,
	val created_by_user_id: String?,
	val creation_label: Int?,
	val customer_type: Int?,
	val deleted_at: String?,
	val device_messaging_id: String?,
	val device_platform: String?,
	val dob: String?,
	val email: String?,
	val email_unsubscribed_at: String?,
	val email_verified: Int?,
	val enable_registration_reminder: String?,
	val false_login_attempt_count: String?,
	val false_login_attempt_time: String?,
	val firstname: String?,
	val handset_stolen: Int?,
	val id: Int?,
	val imei: String?,
	val initial_payment_plan_arc_id: String?,
	val invite_limit: String?,
	val invite_url: String?,
	val is_registered: Int?,
	val last_login_time: String?,
	val lastname: String?,
	val mobile_app_auth_token: String?,
	val mobile_app_first_login_time: String?,
	val mobile_app_last_login_time: String?,
	val mobile_country_code: String?,
	val mobile_country_id: Int?,
	val mobile_number: String?,
	val opt_in: Int?,
	val parent_id: Int?,
	val password_v1: String?,
	val person_type: String?,
	val pin: String?,
	val profile_language_id: Int?,
	val prompt_password_update: Int?,
	val registered_at: String,
	val registration_type_id: String?,
	val remember_token: String?,
	val remote_contract_id: String?,
	val remote_user_id: String?,
	val settings: String?,
	val sim_serial: String?,
	val skip_payment: String?,
	val staff_notes: String?,
	val status: Int?,
	val subscription_active_from: String?,
	val subscription_active_until: String?,
	val subscription_cancelled_at: String?,
	val type_id: Int?,
	val updated_at: String?,
	val user_avatar_medias: List<UserAvatarMedia>?,
	val user_profile: UserProfile?,
	val username: String?
) : Parcelable {
	// Nullable ints and objects are preceded by a presence flag (0 = null, 1 = value follows)
	private constructor(parcel: Parcel) : this(
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString()!!,
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else {
			// The element count is read only after the presence flag was 1. Each element is then
			// parsed by UserAvatarMedia.CREATOR, which consumes that element's bytes. For two
			// medias the stream holds 1, 2, then the two element blocks, and the loop runs twice.
			val size = parcel.readInt()
			val list = ArrayList<UserAvatarMedia>(size)
			for (i in 0 until size) {
				list.add(UserAvatarMedia.CREATOR.createFromParcel(parcel))
			}
			list
		},
		if (parcel.readInt() == 0) null else UserProfile.CREATOR.createFromParcel(parcel),
		parcel.readString()
	) {
	}

	// Must stay in step with the private constructor, one write per read. A null Int writes a
	// single 0 and nothing more, so the reader must not attempt a second readInt for it. A present
	// Int writes 1 and then the value.
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(MFA_code)
		parcel.writeString(MFA_created_at)
		parcel.writeString(agent_name)
		// Example: agree_to_terms = 5 writes 1 then 5, while null writes only 0.
		if (agree_to_terms == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(agree_to_terms)
		}
		parcel.writeString(app_version)
		if (arc_id == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(arc_id)
		}
		parcel.writeString(auto_login_hash)
		parcel.writeString(avatar)
		parcel.writeString(coupon_code_id)
		parcel.writeString(coupon_code_used_at)
		parcel.writeString(created_at)
		parcel.writeString(created_by_user_id)
		if (creation_label == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(creation_label)
		}
		if (customer_type == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(customer_type)
		}
		parcel.writeString(deleted_at)
		parcel.writeString(device_messaging_id)
		parcel.writeString(device_platform)
		parcel.writeString(dob)
		parcel.writeString(email)
		parcel.writeString(email_unsubscribed_at)
		if (email_verified == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(email_verified)
		}
		parcel.writeString(enable_registration_reminder)
		parcel.writeString(false_login_attempt_count)
		parcel.writeString(false_login_attempt_time)
		parcel.writeString(firstname)
		if (handset_stolen == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(handset_stolen)
		}
		// id follows the same flag-then-value pattern even though it looks like a key. Null is
		// carried as 0, so a real id of 0 is still told apart from a missing one by the flag.
		if (id == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(id)
		}
		parcel.writeString(imei)
		parcel.writeString(initial_payment_plan_arc_id)
		parcel.writeString(invite_limit)
		parcel.writeString(invite_url)
		if (is_registered == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(is_registered)
		}
		parcel.writeString(last_login_time)
		parcel.writeString(lastname)
		parcel.writeString(mobile_app_auth_token)
		parcel.writeString(mobile_app_first_login_time)
		parcel.writeString(mobile_app_last_login_time)
		parcel.writeString(mobile_country_code)
		if (mobile_country_id == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(mobile_country_id)
		}
		parcel.writeString(mobile_number)
		if (opt_in == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(opt_in)
		}
		if (parent_id == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(parent_id)
		}
		parcel.writeString(password_v1)
		parcel.writeString(person_type)
		parcel.writeString(pin)
		if (profile_language_id == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(profile_language_id)
		}
		if (prompt_password_update == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(prompt_password_update)
		}
		// registered_at is the only non-null String. The reader applies !! to it, so a parcel
		// holding null at this position makes reconstruction throw.
		parcel.writeString(registered_at)
		parcel.writeString(registration_type_id)
		parcel.writeString(remember_token)
		parcel.writeString(remote_contract_id)
		parcel.writeString(remote_user_id)
		parcel.writeString(settings)
		parcel.writeString(sim_serial)
		parcel.writeString(skip_payment)
		parcel.writeString(staff_notes)
		if (status == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(status)
		}
		parcel.writeString(subscription_active_from)
		parcel.writeString(subscription_active_until)
		parcel.writeString(subscription_cancelled_at)
		if (type_id == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(type_id)
		}
		parcel.writeString(updated_at)
		// Writes the presence flag, then the size, then each element inline with no per-element
		// flag. The reader's loop relies on exactly size element blocks following.
		if (user_avatar_medias == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			parcel.writeInt(user_avatar_medias.size)
			for (i in user_avatar_medias) {
				i.writeToParcel(parcel, flags)
			}
		}
		// The profile's bytes are written inline with no length prefix. UserProfile.CREATOR must
		// consume exactly what this writeToParcel produced, or the final username read lands on
		// the wrong bytes.
		if (user_profile == null) parcel.writeInt(0)
		else {
			parcel.writeInt(1)
			user_profile.writeToParcel(parcel, flags)
		}
		// Last field in the stream, and also the last value read by the constructor. Nothing after
		// it is consumed, so new fields appended here must be appended to the reader too.
		parcel.writeString(username)
	}

	// Returns 0, which declares no special contents such as file descriptors in the flattened
	// form.
	override fun describeContents(): Int {
		return 0
	}

	// Turns a parcel positioned at the start of a User back into an object by delegating to the
	// private constructor. newArray returns an array of the requested length filled with nulls,
	// which Android uses when unparceling arrays of User.
	class Creator : Parcelable.Creator<User> {
		override fun createFromParcel(parcel: Parcel): User {
			return User(parcel)
		}

		override fun newArray(size: Int): Array<User?> {
			return arrayOfNulls(size)
		}
	}

	// Android looks up a static field named CREATOR on Parcelable classes. @JvmField makes the
	// companion property a real static field rather than a getter, so that lookup finds it.
	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<User> = Creator()
	}
}
