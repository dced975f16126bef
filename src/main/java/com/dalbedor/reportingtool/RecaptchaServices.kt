/*
 * Declares one form-encoded POST to siteverify that sends the secret and the response token as
 * fields and parses the reply into ReCaptchaResponse.
 */
package com.dalbedor.reportingtool

import com.dalbedor.reportingtool.response.ReCaptchaResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface RecaptchaServices {

    @POST("siteverify")
    @FormUrlEncoded
    fun verifyCaptcha(@Field("secret") secret: String,
                      @Field("response") response: String): Call<ReCaptchaResponse>

}
