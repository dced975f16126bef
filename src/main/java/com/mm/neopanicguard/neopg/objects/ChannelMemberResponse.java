package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to event/chatChannel/user: a chat participant's avatar and name.
 */
public class ChannelMemberResponse extends DefaultJsonResponse {
    @SerializedName("avatar")
    public String avatar;

    @SerializedName("firstname")
    public String firstname;

    @SerializedName("lastname")
    public String lastname;
}
