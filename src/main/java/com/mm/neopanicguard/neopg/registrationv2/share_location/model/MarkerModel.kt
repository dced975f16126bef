/*
 * Pairs a drawable with the map position where it is drawn.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.model

import android.graphics.drawable.Drawable
import com.google.android.gms.maps.model.LatLng

data class MarkerModel(
    val drawable: Drawable,
    val latLng: LatLng
)
