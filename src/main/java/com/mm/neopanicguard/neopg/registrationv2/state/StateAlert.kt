/*
 * Holds the alert's trigger type code, read from "type_trigger".
 */
package com.mm.neopanicguard.neopg.registrationv2.state

import com.google.gson.annotations.SerializedName

data class StateAlert(
    @SerializedName("type_trigger") val triggerType: Int
)
