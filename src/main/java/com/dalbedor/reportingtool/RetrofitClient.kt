/*
 * Builds one shared Retrofit instance on the first call and returns it afterwards, so later calls
 * get that instance even if they pass a different baseUrl. Its OkHttp client waits up to 180
 * seconds to connect, read and write. It also logs request lines and adds an Auth-Token header to
 * each request.
 */
package com.dalbedor.reportingtool

import com.google.gson.GsonBuilder
import com.mm.neopanicguard.neopg.cache.Session
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {

    private var retrofit: Retrofit? = null

    fun getClient(baseUrl: String): Retrofit {

        if (retrofit == null) {

            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.BASIC

            val client = OkHttpClient.Builder()
                    .connectTimeout(180, TimeUnit.SECONDS)
                    .readTimeout(180, TimeUnit.SECONDS)
                    .writeTimeout(180, TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .addInterceptor(object : Interceptor {
                        // header() replaces any Auth-Token already on the request. The token is
                        // Session.ACCESS_TOKEN when that is non-null, otherwise the session's
                        // lastAccessToken.
                        override fun intercept(chain: Interceptor.Chain): Response {
                            val original = chain.request()
                            val requestBuilder = original.newBuilder()
                            val tokenA: String = Session.ACCESS_TOKEN ?: Session.getInstance().lastAccessToken
                            requestBuilder.header("Auth-Token", tokenA)

                            // Rebuilds the request with the original method and body so that only
                            // the header changes.
                            val request = requestBuilder.method(original.method, original.body)
                                    .build()

                            return chain.proceed(request)
                        }
                    })
                    .build()

            // Lenient parsing lets Gson accept JSON that strict mode rejects, such as unquoted
            // names.
            val gson = GsonBuilder()
                    .setLenient()
                    .create()

            retrofit = Retrofit.Builder()
                    .client(client)
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()

        }

        return retrofit!!

    }

}
