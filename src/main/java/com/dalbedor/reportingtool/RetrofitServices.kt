/*
 * Declares the backend endpoints as Retrofit methods, with paths relative to the client's base
 * URL. Each method returns a Call that runs only when it is executed or enqueued, and Gson
 * converts the reply. Form-encoded POST and PUT methods send their maps as fields, the multipart
 * upload sends one file part, and getter-annotated properties act as GET methods with no
 * parameters.
 */
package com.dalbedor.reportingtool

import com.mm.neopanicguard.neopg.inviteusers.InviteUserModelResponse
import com.mm.neopanicguard.neopg.objects.CancelSubscriptionResponse
import com.mm.neopanicguard.neopg.objects.ChannelMemberResponse
import com.mm.neopanicguard.neopg.objects.ChatChannelResponse
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse
import com.mm.neopanicguard.neopg.objects.JourneyDataResponseJson
import com.mm.neopanicguard.neopg.objects.JourneyJsonResponse
import com.mm.neopanicguard.neopg.objects.login.SettingsResponse
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettingsResponse
import com.mm.neopanicguard.neopg.registrationv2.safeplaces.network.SafePlacesResponse
import com.dalbedor.reportingtool.models.ReportsConfig
import com.dalbedor.reportingtool.response.SubmitReportResponse
import com.dalbedor.reportingtool.response.UploadMediaResponse
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.HashMap

interface RetrofitServices {

    @GET("user/logout")
    fun doLogout(@Query("forced_closed") forced_closed: Int): Call<DefaultJsonResponse>

    /**
     * The location is sent as query parameters, for example
     * reports/settings?latitude=51.5&longitude=-0.12.
     */
    @GET("reports/settings")
    fun getConfig(@Query("latitude") latitude: Double, @Query("longitude") longitude: Double): Call<ReportsConfig>

    /**
     * Every map entry becomes one form field in the request body.
     */
    @FormUrlEncoded
    @POST("reports/submit")
    fun submitReport(@FieldMap params: HashMap<String, String>): Call<SubmitReportResponse>

    @GET("event/journey/end")
    fun stopJourney(): Call<DefaultJsonResponse>

    @GET("event/journey/cancel")
    fun cancelJourney(): Call<DefaultJsonResponse>

    @FormUrlEncoded
    @POST("event/journey/start")
    fun startJourney(@FieldMap params: HashMap<String, String>): Call<JourneyJsonResponse>

    /**
     * The report id fills {id}, so id 42 posts to reports/42/media/upload.
     */
    @Multipart
    @POST("reports/{id}/media/upload")
    fun uploadMedia(@Path("id") id: Int,
                    @Part filePart: MultipartBody.Part): Call<UploadMediaResponse>

    @GET("event/chatChannel")
    fun fetchChat(): Call<ChatChannelResponse>

    /**
     * This posts with no parameters, so the request body is empty.
     */
    @POST("event/chatChannel")
    fun createChatChannel(): Call<DefaultJsonResponse>

    @GET("event/chatChannel/user")
    fun getAvatarAndName(@Query("sid") sid: String, @Query("identity") identity: String): Call<ChannelMemberResponse>


    @FormUrlEncoded
    @POST("event/location")
    fun sendLocation(@FieldMap params: HashMap<String, String>): Call<DefaultJsonResponse>


    @FormUrlEncoded
    @POST("inviteUsers")
    fun createInvitedUsers(@FieldMap params: Map<String, String>): Call<InviteUserModelResponse>


    /**
     * userId fills the path, and the map carries the updated values as form fields.
     */
    @FormUrlEncoded
    @PUT("inviteUsers/{id}")
    fun updateInvitedUsers(@Path("id") userId: Int, @FieldMap params: Map<String, String>): Call<DefaultJsonResponse>

    @POST("inviteUsers/list")
    fun loadInvitedUsers(): Call<InviteUserModelResponse>

    @DELETE("inviteUsers/{id}")
    fun deleteInvitedUsers(@Path("id") userId: Int): Call<DefaultJsonResponse>

    /**
     * Each read of this property builds a new Call. appSettings and authorizedAppSettings hit the
     * same path but parse the reply into different response types.
     */
    @get:GET("user/app_settings")
    val appSettings: Call<SettingsResponse>

    @get:GET("user/app_settings")
    val authorizedAppSettings: Call<RegistrationSettingsResponse>

    /**
     * A null arc_id is left out of the query string, so the default call requests plain
     * unauthorized/app_settings.
     */
    @GET("unauthorized/app_settings")
    fun getUnauthorizedAppSettings(@Query("arc_id") arc_id: Int? = null): Call<RegistrationSettingsResponse>

    @GET("user/cancelSubscription")
    fun cancelSubscription(): Call<CancelSubscriptionResponse>

    /**
     * Like the other getter properties, reading safePlaces or allPlaces sends no request until the
     * returned Call is run.
     */
    @get:GET("safe_places")
    val safePlaces: Call<SafePlacesResponse>

    @get:GET("user_place")
    val allPlaces: Call<JourneyDataResponseJson>

}
