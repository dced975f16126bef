/*
 * Gson reads meeting_id into meetingId beside the shared status fields.
 */
package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to event/meeting/create.
 */
public class MeetingJsonResponse extends DefaultJsonResponse {
    @SerializedName("meeting_id")
    public String meetingId;
}
