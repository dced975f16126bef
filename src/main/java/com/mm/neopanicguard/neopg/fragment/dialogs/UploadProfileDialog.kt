/*
 * Asks the user to take a profile photo with the camera, pick one from the gallery or, unless
 * disableNo is set, decline, and reports the choice through UploadProfilePhotoListener.upload.
 * Each photo button checks its runtime permission first. If the permission is missing, it
 * registers a callback on the activity, which must implement PermissionsCallbackEmmiter, requests
 * the permission and leaves the dialog open. That callback rechecks the permission, reports the
 * choice only when allowed and dismisses the dialog.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.util.PermissionUtils

class UploadProfileDialog : DialogFragment() {

    /**
     * Assigned in onAttach, so the host context must implement UploadProfilePhotoListener or the
     * cast throws ClassCastException.
     */
    lateinit var listener: UploadProfilePhotoListener
    var dialog: AlertDialog? = null
    /**
     * Read only in onCreateDialog, so it must be set before the dialog is shown; when true the
     * neutral no button is never added.
     */
    var disableNo = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as UploadProfilePhotoListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogMessage: String = resources.getString(R.string.upload_profile_photo)
        val builder = AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(dialogMessage)
                .setPositiveButton(resources.getString(R.string.report_take_photo), null)
                .setNegativeButton(resources.getString(R.string.upload_from_galery), null)

        if (! disableNo) builder.setNeutralButton(requireActivity().getString(R.string.no), null)

        dialog = builder.create()
        // DialogFragment applies its own cancelable flag to the dialog it shows, so this, not only
        // the builder call, keeps the back key from closing it.
        isCancelable = false
        // Buttons exist only once the dialog is shown, so listeners are attached here. Replacing
        // their click listeners also stops AlertDialog from closing on click, which keeps the
        // dialog open while a permission request is pending.
        dialog!!.setOnShowListener {
            dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (null != listener) {
                    if (PermissionUtils.isPermissionsGranted(requireActivity(), arrayOf(Manifest.permission.CAMERA)))
                    {
                        listener.upload(UploadProfilePhotoListener.UploadPhotoType.CAMERA)
                        dialog!!.dismiss()
                    }
                    else
                    {
                        (requireActivity() as PermissionsCallbackEmmiter)
                            .addPermissionsCallbackListener(permissionsCallbackCamera)
                        PermissionUtils.callPermissions(requireActivity(), arrayOf(Manifest.permission.CAMERA))
                    }
                }
            }

            dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                if (null != listener)
                {
                    if (PermissionUtils.isPermissionsGranted(requireActivity(), arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
                    {
                        dialog!!.dismiss()
                        listener.upload(UploadProfilePhotoListener.UploadPhotoType.GALLERY)
                    }
                    else
                    {
                        (requireActivity() as PermissionsCallbackEmmiter)
                            .addPermissionsCallbackListener(permissionsCallbackGallery)
                        PermissionUtils.callPermissions(requireActivity(), arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    }
                }
            }

            if (! disableNo)
                dialog!!.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    if (null != listener) listener.upload(null)
                    dialog?.dismiss()
                }
        }
        dialog!!.setCanceledOnTouchOutside(false)
        return dialog!!
    }

    /**
     * Used only when CAMERA was missing at click time: after the request completes it passes
     * CAMERA to the listener if now granted, and closes the dialog either way.
     */
    val permissionsCallbackCamera: OnPermissionsCallback = object : OnPermissionsCallback {
        override fun permissionsHandled() {
            if (PermissionUtils.isPermissionsGranted(
                    requireActivity(),
                    arrayOf(Manifest.permission.CAMERA)))
            {
                listener.upload(UploadProfilePhotoListener.UploadPhotoType.CAMERA)
            }
            dialog?.dismiss()
        }
    }

    val permissionsCallbackGallery: OnPermissionsCallback = object : OnPermissionsCallback {
        override fun permissionsHandled() {
            // From Android 12 (SDK S) on, the gallery choice is reported even when
            // WRITE_EXTERNAL_STORAGE was not granted; below that it needs the grant.
            if (PermissionUtils.isPermissionsGranted(
                    requireActivity(),
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                listener.upload(UploadProfilePhotoListener.UploadPhotoType.GALLERY)
            }
            dialog?.dismiss()
        }
    }

}
