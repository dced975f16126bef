/*
 * Maps the Gson-parsed invited-users response, whose "data" array becomes a list of users. Each
 * user is Serializable, so a whole user can travel in a navigation Bundle.
 */
package com.mm.neopanicguard.neopg.inviteusers

import com.google.gson.annotations.SerializedName
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse
import java.io.Serializable

class InviteUserModelResponse : DefaultJsonResponse() {

  @SerializedName("data")
  val data: List<InviteUserModel> = listOf()

  data class InviteUserModel(
    @SerializedName("mobile_country_code")
    val mobileCountryCode: String = "",
    @SerializedName("firstname")
    val firstname: String = "",
    @SerializedName("lastname")
    val lastname: String = "",
    @SerializedName("email")
    val email: String = "",
    @SerializedName("mobile_number")
    val mobilePhone: String = "",
    @SerializedName("id")
    var id: Int = 0,

    @SerializedName("is_registered")
    var isRegistered: Int = 0
    ):Serializable


}
