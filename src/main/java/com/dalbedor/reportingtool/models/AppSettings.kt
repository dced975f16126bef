/*
 * Gson model of a settings response: a success flag, an optional error list and a nested Data
 * block of theme colours and a calendar flag, each field bound to its JSON key by @SerializedName.
 */
package com.dalbedor.reportingtool.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AppSettings {
    @SerializedName("error")
    var error: Array<String>? = null

    /**
     * Colours are "#RRGGBB" strings; each val has a default, so keys missing from the JSON keep
     * these values.
     */
    class Data {

        @SerializedName("primary")
        val primary: String = "#E24191"

        @SerializedName("primary_bg")
        val primary_bg: String = "#202854"

        @SerializedName("primary_font")
        val primary_font: String = "#FFFFFF"

        @SerializedName("primary_button")
        val primary_button: String = "#E24191"

        @SerializedName("primary_button_outline")
        val primary_button_outline: String = "#F146CF"

        @SerializedName("primary_button_font")
        val primary_button_font: String = "#FFFFFF"

        @SerializedName("secondary_bg")
        val secondary_bg: String = "#FFFFFF"

        @SerializedName("secondary_font")
        val secondary_font: String = "#000000"

        @SerializedName("tick_green")
        val tick_green: String = "#58E01E"

        @SerializedName("calendar_view_light")
        val calendar_view_light: Boolean = true

    }

    @Expose
    @SerializedName("data")
    var data: Data? = null
        /**
         * The private setter stops callers from assigning it; Gson fills it by reflection instead.
         */
        private set

    @Expose
    @SerializedName("success")
    var success: Boolean? = null
        private set
}
