package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Common shape of the server's JSON replies; the other response classes extend it.
 */
public class DefaultJsonResponse {
    @SerializedName("success")
    public boolean success;

    @SerializedName("url")
    public String url;

    @SerializedName("message")
    public String message;

    @SerializedName("error")
    public String[] error;

    public boolean isSuccess() {
        return success;
    }

    /**
     * The error lines joined with "\n"; without any, the message, else "Unknown error".
     */
    public String flatError() {
        if (error != null && error.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (String line : error) {
                if (line == null) continue;
                if (builder.length() > 0) builder.append("\n");
                builder.append(line);
            }
            if (builder.length() > 0) return builder.toString();
        }
        return message != null ? message : "Unknown error";
    }
}
