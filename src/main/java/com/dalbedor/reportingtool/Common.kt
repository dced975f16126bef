package com.dalbedor.reportingtool

import com.mm.neopanicguard.neopg.BuildConfig
import com.mm.neopanicguard.neopg.api.login.LoginApiRetrofit

object Common {

    /**
     * The backend's root setting. Retrofit rejects a base URL that does not end in "/", so keep
     * the trailing slash.
     */
    private val BASE_URL = BuildConfig.SERVER_ROOT
    private val BASE_LOGIN_URL = BuildConfig.SERVER_ROOT


    /**
     * Each read builds a new service proxy. The Retrofit instance underneath is cached in
     * RetrofitClient.
     */
    val retrofitPGService: RetrofitServices
        get() = RetrofitClient.getClient(BASE_URL).create(RetrofitServices::class.java)

    val retrofitGeofenceService: GeofenceServices
        get() = GeofenceClient.getClient(BuildConfig.GOOGLE_MAPS_ROOT).create(GeofenceServices::class.java)

    val retrofitRecaptchaService: RecaptchaServices
        get() = GeofenceClient.getClient(BuildConfig.RECAPTCHA_ROOT).create(RecaptchaServices::class.java)

    val retrofitLoginService: LoginApiRetrofit
        get() = RetrofitClient.getClient(BASE_LOGIN_URL).create(LoginApiRetrofit::class.java)

}
