/*
 * Describes one Retrofit call that POSTs form-encoded fields to the relative path auth and parses
 * the reply as a LoginResponse.
 */
package com.mm.neopanicguard.neopg.api.login

import com.mm.neopanicguard.neopg.objects.login.LoginResponse
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import java.util.HashMap

interface LoginApiRetrofit {
    @FormUrlEncoded
    @POST("auth")
    fun signIn(@FieldMap params: HashMap<String?, String?>): Call<LoginResponse?>?
}
