/*
 * Models the reply to a delete request, read by Gson from the "success" and "error" keys, and
 * gives it value equality that compares the error array by content.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.response

import android.text.TextUtils

import com.google.gson.annotations.SerializedName

data class DeleteShareLocationEventResponse(
    @SerializedName(value = "success")
    val isSuccess: Boolean,
    @SerializedName(value = "error")
    val error: Array<String?>? = null
) {
    /**
     * Joins the error entries with newlines; when the array is null, the text "Unknown error" is
     * returned instead.
     */
    fun flatError(): String {
        return TextUtils.join("\n", this.error ?: arrayOf("Unknown error"))
    }

    /**
     * Data-class equality would compare arrays by reference, so contentEquals is used here. Two
     * null arrays are equal; a null and a non-null array are not.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as DeleteShareLocationEventResponse
        if (isSuccess != other.isSuccess) return false
        if (error != null) {
            if (other.error == null || !error.contentEquals(other.error)) return false
        } else if (other.error != null) return false

        return true
    }

    /**
     * Stays consistent with equals by hashing the array by content, with 0 for null.
     */
    override fun hashCode(): Int {
        var result = isSuccess.hashCode()
        result = 31 * result + (error?.contentHashCode() ?: 0)
        return result
    }
}
