package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A report category from the settings: its title and icon address.
 */
public class ReportCategory implements Serializable {
    @SerializedName("title")
    public String title;

    @SerializedName("icon")
    public String icon;
}
