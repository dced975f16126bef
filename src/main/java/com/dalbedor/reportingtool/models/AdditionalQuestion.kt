/*
 * Gson model for one additional question: an integer prompt value and its question text, both
 * nullable.
 */
package com.dalbedor.reportingtool.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AdditionalQuestion {

    @SerializedName("prompt")
    @Expose
    val prompt: Int? = null
    @SerializedName("question")
    @Expose
    val question: String? = null

}
