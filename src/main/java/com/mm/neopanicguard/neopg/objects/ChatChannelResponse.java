package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to event/chatChannel: the chat access token and the conversation's sid.
 */
public class ChatChannelResponse extends DefaultJsonResponse {
    @SerializedName("token")
    public String token;

    @SerializedName("sid")
    public String sid;
}
