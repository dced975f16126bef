package com.mm.neopanicguard.neopg.registrationv2.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Clips a view to a rounded rectangle whose corner radius is half its height (a pill shape), or,
 * with [roundedShape], to the oval that fills it.
 */
class RoundedCornersOutlineProvider : ViewOutlineProvider() {
    var roundedShape = false

    override fun getOutline(view: View, outline: Outline) {
        if (roundedShape) {
            outline.setOval(0, 0, view.width, view.height)
        } else {
            outline.setRoundRect(0, 0, view.width, view.height, view.height / 2f)
        }
    }
}
