package com.mm.neopanicguard.neopg.fragment.dialogs

/**
 * Told which source the user chose for a new profile photo. UploadProfileDialog passes null when
 * the user declines to upload one.
 */
interface UploadProfilePhotoListener {

    enum class UploadPhotoType {
        CAMERA,
        GALLERY
    }

    fun upload(type: UploadPhotoType?)
}
