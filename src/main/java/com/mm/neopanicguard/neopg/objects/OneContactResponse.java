package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An emergency contact. phone holds the number with its dial code; groups holds the ids of the
 * groups it belongs to.
 */
public class OneContactResponse implements Serializable {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("email")
    public String email;

    @SerializedName("phone")
    public String phone;

    @SerializedName("mobile_country_code")
    public String mobile_country_code;

    @SerializedName("groups")
    public ArrayList<String> groups = new ArrayList<>();

    /**
     * Picked in the share-location list.
     */
    public boolean selected;

    /**
     * The group this row is listed under (grouped list only).
     */
    public OneGroupResponse current;
}
