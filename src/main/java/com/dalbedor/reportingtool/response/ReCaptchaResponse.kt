/*
 * Gson model of a reCAPTCHA verify reply: a success flag plus the error-codes array, which lacks
 * @Expose.
 */
package com.dalbedor.reportingtool.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ReCaptchaResponse(
        @SerializedName("error-codes")
        var error:Array<String>?=null,
        @SerializedName("success")
        @Expose
        val success:Boolean?=null) {
}
