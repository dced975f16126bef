/*
 * Gson model for one report category from the config's categories list; categories nest through
 * parentId, and the category screens treat a null parentId as a top-level entry.
 */
package com.dalbedor.reportingtool.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor for Gson to use,
 * and a key missing from the JSON leaves its field null.
 */
class Category(

    @SerializedName("arc_id")
    @Expose
    val arcId: Int? = null,
    @SerializedName("created_at")
    @Expose
    val createdAt: Any? = null,
    @SerializedName("created_by_user_id")
    @Expose
    val createdByUserId: Int? = null,
    @SerializedName("deleted_at")
    @Expose
    val deletedAt: Any? = null,
    @SerializedName("description")
    @Expose
    val description: String? = null,
    @SerializedName("id")
    @Expose
    val id: Int? = null,
    @SerializedName("parent_id")
    @Expose
    val parentId: Int? = null,
    @SerializedName("subcategory")
    @Expose
    val subcategory: String? = null,
    @SerializedName("title")
    @Expose
    val title: String? = null,
    @SerializedName("updated_at")
    @Expose
    val updatedAt: Any? = null

)
