package com.dalbedor.reportingtool

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object GeofenceClient {

    private var retrofit: Retrofit? = null

    /**
     * Keeps only the most recent instance. Alternating between the Maps and reCAPTCHA base URLs
     * rebuilds the client on every switch.
     */
    fun getClient(baseUrl: String): Retrofit {

        // Rebuild when a different base URL is requested, since several services share this client
        if (retrofit == null || retrofit!!.baseUrl().toString() != baseUrl) {

            val interceptor = HttpLoggingInterceptor()
            // BASIC logs only the request line and response status, not headers or form fields.
            interceptor.level = HttpLoggingInterceptor.Level.BASIC

            val client = OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .build()

            retrofit = Retrofit.Builder()
                    .client(client)
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

        }

        // Never null here, because the branch above assigns it whenever it was null.
        return retrofit!!

    }

}
