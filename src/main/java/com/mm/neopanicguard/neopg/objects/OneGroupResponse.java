package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An emergency contact group. isOpened and selected are screen state, not server data.
 */
public class OneGroupResponse implements Serializable {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    /**
     * 1 active, 0 inactive; null counts as active.
     */
    @SerializedName("is_active")
    public Integer active;

    @SerializedName("is_default")
    public Integer is_default;

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    @SerializedName("created_at")
    public String created;

    public boolean isOpened;

    public boolean selected;

    public boolean isDefaultGroup() {
        return is_default != null && is_default != 0;
    }
}
