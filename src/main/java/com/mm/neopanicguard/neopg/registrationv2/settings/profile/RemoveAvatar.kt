/*
 * Removes the avatar on the server, then on the UI thread hides the progress and, only on success,
 * clears the avatar in the cached Session login response and shows the default image with the
 * remove-photo option hidden.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.profile

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session

internal fun removeAvatar(fragment: ProfileFragment) {
    val response = fragment.serverApiAction.removeAvatar()

    fragment.requireActivity().runOnUiThread {
        fragment.registrationHelper.hideProgress()
        if(response.isSuccess) {
            val loginResponse = Session.getInstance().loginResponse
            loginResponse.loginData.avatar = null
            Session.getInstance().loginResponse = loginResponse

            val drawable = fragment.resources.getDrawable(R.drawable.ic_avatar_default)
            // The default drawable is tinted neon_blue by multiplying its colors.
            drawable.setColorFilter(fragment.resources.getColor(R.color.neon_blue), PorterDuff.Mode.MULTIPLY)
            fragment.requireView().findViewById<ImageView>(R.id.avatarImageView).setImageDrawable(drawable)
            fragment.requireView().findViewById<TextView>(R.id.remove_profile_photo).visibility = View.GONE
        }
    }
}
