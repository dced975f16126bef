/*
 * Gson envelope for the config response: a success flag, the Data payload and error strings.
 * Unlike the other fields, error lacks @Expose.
 */
package com.dalbedor.reportingtool.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ReportsConfig(

        @SerializedName("data")
        @Expose
        val data: Data? = null,
        @SerializedName("error")
        var error: Array<String>?=null,
        @SerializedName("success")
        @Expose
        val success: Boolean? = null

)
