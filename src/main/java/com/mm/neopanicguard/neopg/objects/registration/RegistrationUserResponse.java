/*
 * Gson-mapped reply to a registration request, adding the profile hash, skip-payment flag and new
 * user id to the common response fields.
 */
package com.mm.neopanicguard.neopg.objects.registration;

import com.google.gson.annotations.SerializedName;
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse;

import java.util.Arrays;

public class RegistrationUserResponse  extends DefaultJsonResponse {
    @SerializedName("updateUserProfileHash")
    public String updateUserProfileHash;

    @SerializedName("skip_payment")
    public int skipPayment;

    @SerializedName("id")
    public int id;

    @Override
    public String toString() {
        // Prints the inherited success, url, message and error fields; error is an array, so
        // Arrays.toString is used. skipPayment and id are left out.
        return "RegistrationUserResponse{" +
                "updateUserProfileHash='" + updateUserProfileHash + '\'' +
                ", success=" + success +
                ", url='" + url + '\'' +
                ", message='" + message + '\'' +
                ", error=" + Arrays.toString(error) +
                '}';
    }
}
