/*
 * Gson model of the config payload: integer prompt settings for description, location, media,
 * severity level, time, reverse geocoding and additional questions, the three severity level
 * labels, and the category list that CategoriesViewModel reads through Session.config.
 */
package com.dalbedor.reportingtool.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Only the location, media, severity level and time prompts are var, so only they can be changed
 * after parsing. additionalQuestionsJson holds plain strings, not AdditionalQuestion objects.
 */
class Data(
    @SerializedName("additional_questions_json")
    @Expose
    val additionalQuestionsJson: List<String>? = null,
    @SerializedName("additional_questions_prompt")
    @Expose
    val additionalQuestionsPrompt: Int? = null,
    @SerializedName("arc_id")
    @Expose
    val arcId: Int? = null,

    @SerializedName("categories")
    @Expose
    val categories: List<Category>? = null,

    @SerializedName("created_at")
    @Expose
    val createdAt: String? = null,

    @SerializedName("deleted_at")
    @Expose
    val deletedAt: Any? = null,

    @SerializedName("description_prompt")
    @Expose
    val descriptionPrompt: Int? = null,

    @SerializedName("id")
    @Expose
    val id: Int? = null,

    @SerializedName("location_prompt")
    @Expose
    var locationPrompt: Int? = null,

    @SerializedName("medias_prompt")
    @Expose
    var mediasPrompt: Int? = null,

    @SerializedName("reverse_geocoding_prompt")
    @Expose
    val reverse_geocoding_prompt: Int? = null,

    @SerializedName("severity_level_prompt")
    @Expose
    var severityLevelPrompt: Int? = null,

    @SerializedName("severity_level_HIGH_label")
    @Expose
    val severity_level_HIGH_label: String? = null,

    @SerializedName("severity_level_LOW_label")
    @Expose
    val severity_level_LOW_label: String? = null,

    @SerializedName("severity_level_MEDIUM_label")
    @Expose
    val severity_level_MEDIUM_label: String? = null,

    @SerializedName("time_prompt")
    @Expose
    var timePrompt: Int? = null,

    @SerializedName("updated_at")
    @Expose
    val updatedAt: String? = null

)
