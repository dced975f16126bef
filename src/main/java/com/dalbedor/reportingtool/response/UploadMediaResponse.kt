/*
 * Gson model of the reply to a media upload: a success flag, a url string and error strings, the
 * last without @Expose.
 */
package com.dalbedor.reportingtool.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UploadMediaResponse(
        @SerializedName("error")
        var error:Array<String>?=null,
        @SerializedName("success")
        @Expose
        val success:Boolean?=null,
        @SerializedName("url")
        @Expose
        val url:String?=null) {
}
