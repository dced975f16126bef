/*
 * Carries a user profile that Gson reads from JSON, on top of the shared DefaultJsonResponse
 * fields. Each property maps to the snake_case key in its annotation and stays null when that key
 * is missing.
 */
package com.mm.neopanicguard.neopg.objects.registration

import com.google.gson.annotations.SerializedName
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse

class UserProfileResponse : DefaultJsonResponse() {

    @SerializedName("user_id")
    var userId : Int? = null

    @SerializedName("email")
    var email : String? = null

    @SerializedName("mobile_country_code")
    var phoneCode : String? = null

    @SerializedName("mobile_number")
    var phoneNumber : String? = null

    @SerializedName("hair_colour")
    var hairColor : String? = null

    @SerializedName("eye_colour")
    var eyeColor : String? = null

    @SerializedName("vehicle_make")
    var vehicleMake : String? = null

    @SerializedName("vehicle_model")
    var vehicleModel : String? = null

    @SerializedName("vehicle_registration")
    var vehicleRegistrationPlate : String? = null

    @SerializedName("vehicle_colour")
    var vehicleColour : String? = null

    @SerializedName("build")
    var build : String? = null

    /**
     * gender is read as a number, while the other descriptive fields are strings.
     */
    @SerializedName("gender")
    var gender : Int? = null

    @SerializedName("height")
    var height : String? = null

    @SerializedName("medical_info")
    var medicalInformation : String? = null

    /**
     * Any extra profile fields arrive as a JSON object of string values and are kept as a map
     * keyed by field name.
     */
    @SerializedName("additional_fields")
    var additionalFields : HashMap<String, String>? = null
}
