/*
 * Gson model of the reply to a report submission: a success flag, an integer id and error strings,
 * the last without @Expose.
 */
package com.dalbedor.reportingtool.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SubmitReportResponse(

        @SerializedName("error")
        var error: Array<String>? = null,
        @SerializedName("id")
        @Expose
        val id: Int? = null,
        @SerializedName("success")
        @Expose
        val success: Boolean? = null

)
