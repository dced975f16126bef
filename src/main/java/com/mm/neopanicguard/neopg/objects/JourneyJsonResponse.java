/*
 * Gson reads journey_id into journeyId beside the shared status fields.
 */
package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to event/journey/start.
 */
public class JourneyJsonResponse extends DefaultJsonResponse {
    @SerializedName("journey_id")
    public String journeyId;
}
