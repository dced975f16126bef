/*
 * Holds one safe place decoded with kotlinx.serialization: category, title, optional texts and
 * images, map coordinates, a status code and timestamp strings.
 */
package com.mm.neopanicguard.neopg.registrationv2.safeplaces.network

import kotlinx.serialization.Serializable

@Serializable
data class SafePlaceModel(
    val id: Int,
    val arcId: Int,
    val source: Int,
    val categoryName: String,
    val categoryImage: String?,
    val title: String,
    val description: String?,
    val image: String?,
    val latitude: Double,
    val longitude: Double,
    val status: Int,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String?
)
