/*
 * Hosts ProfileFragment and runs the avatar flow: a gallery pick or camera capture, then a square
 * UCrop crop whose output Uri goes back to the fragment. upload checks the needed permission and
 * either starts the picker or camera or requests the permission; onActivityResult routes each
 * result by request and result code. The camera path keeps its output Uri in avatarFileName for
 * the request code 2 result. AppAppearanceManager.skipOnce is set before the picker or camera
 * opens and cleared at the start of every result.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.ActionActivity
import com.mm.neopanicguard.neopg.activity.BaseActivity
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.fragment.dialogs.UploadProfilePhotoListener
import com.mm.neopanicguard.neopg.mask.AppAppearanceManager
import com.mm.neopanicguard.neopg.registrationv2.BaseRegistrationActivity
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.util.PermissionUtils
import com.mm.neopanicguard.neopg.util.Utils
import com.soundcloud.android.crop.Crop
import com.yalantis.ucrop.UCrop
import java.io.File

class Profile2Activity : BaseRegistrationActivity(), UploadProfilePhotoListener {

    /**
     * Content Uri of the camera output file, set by startPhotoIntent and used as the crop source
     * when the capture result carries no data Uri.
     */
    var avatarFileName: Uri? = null
    private var activityInterface: ActivityInterface? = null

    /**
     * Target for crop results; it is null if the container holds no ProfileFragment after
     * recreation, and the ?. calls then do nothing.
     */
    private var profileFragment: ProfileFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BaseActivity.lastActiveActivity = this

        setContentView(R.layout.activity_contacts2)
        supportActionBar?.hide()

        val openTutorial = intent.getBooleanExtra(ActionActivity.OPEN_TUTORIAL, false)

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so it is looked up by container id instead.
        if (savedInstanceState == null) {
            profileFragment = ProfileFragment.newInstance(openTutorial)

            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, profileFragment!!)
                .commit()
        } else {
            profileFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? ProfileFragment
        }

        // Each back stack change reloads the fragment now in the container; the hard cast requires
        // every fragment placed there to extend BaseRegistrationFragment.
        supportFragmentManager.addOnBackStackChangedListener {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            fragment?.let {
                (it as BaseRegistrationFragment).reload()
            }
        }

        this.activityInterface = ActivityInterfaceImpl(this, Utils.locationService)
    }

    override fun onBack(fragment: Fragment) {
        supportFragmentManager.popBackStackImmediate()
    }

    override fun upload(type: UploadProfilePhotoListener.UploadPhotoType?) {
        if(type == null) return
        when (type) {
            UploadProfilePhotoListener.UploadPhotoType.GALLERY -> {
                // From API S on, the gallery opens without the storage permission; below it, a
                // missing permission is only requested and the picker is not opened in this call.
                if (PermissionUtils.isPermissionsGranted(this, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"))
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pickAvatar()
                } else {
                    PermissionUtils.callPermissions(this, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"))
                }
            }
            UploadProfilePhotoListener.UploadPhotoType.CAMERA -> {
                if (PermissionUtils.isPermissionsGranted(this, arrayOf("android.permission.CAMERA"))) {
                    startPhotoIntent()
                } else {
                    PermissionUtils.callPermissions(this, arrayOf("android.permission.CAMERA"))
                }
            }
            else -> {}
        }
    }

    fun pickAvatar() {
        AppAppearanceManager.skipOnce = true
        Crop.pickImage(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AppAppearanceManager.skipOnce = false
        // A UCrop error result must carry an Intent, as data!! throws otherwise; the error is only
        // printed.
        if (resultCode == UCrop.RESULT_ERROR) {
            val cropError = UCrop.getError(data!!)
            print(cropError)
        }
        // Cancelled or failed results are handed to super and handling stops.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        } else if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            data?.let {
                profileFragment?.setAvatarUrl(UCrop.getOutput(data))
                profileFragment?.showNextPage()
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        } else if (requestCode == Crop.REQUEST_PICK) {
            if (resultCode == Activity.RESULT_OK) {
                val imageUri = Uri.fromFile(File(this.cacheDir, "cropped"))
                data?.let {
                    val uri = it.data
                    val options = UCrop.Options()
                    options.setToolbarTitle(getString(R.string.edit_avatar_image))
                    UCrop.of(uri!!, imageUri)
                        .withAspectRatio(1f, 1f)
                        .withMaxResultSize(256, 256)
                        .withOptions(options)
                        .start(this@Profile2Activity)
                }
            }
        }
        else if (requestCode == Crop.REQUEST_CROP) {
            profileFragment?.setAvatarUrl(Crop.getOutput(data))
            profileFragment?.showNextPage()
        }
        else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            val destinationUri = Uri.fromFile(File(this.cacheDir, "cropped"))

            // Gallery-style results carry the uri in the intent, camera captures use the prepared file
            val sourceUri = if (data != null && data.data != null) {
                data.data
            } else {
                this.avatarFileName
            }

            val options = UCrop.Options()
            options.setToolbarTitle("Edit Avatar Image")
            UCrop.of(sourceUri!!, destinationUri)
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(256, 256)
                .withOptions(options)
                .start(this)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun startPhotoIntent() {
        AppAppearanceManager.skipOnce = true
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // dir!! requires external storage to be available, since getExternalFilesDir returns null
        // otherwise.
        val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val filename = dir!!.path + File.separator + "avatar.jpg"
        val uri = File(filename)
        // The authority must match a FileProvider declared in the manifest whose paths cover this
        // directory, or getUriForFile throws IllegalArgumentException.
        avatarFileName = FileProvider.getUriForFile(this,
            "com.mm.hollieguard.fileprovider", uri)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, avatarFileName)

        // The camera writes to EXTRA_OUTPUT, so the result may carry no data Uri, and
        // onActivityResult then falls back to avatarFileName.
        startActivityForResult(intent, 2)
    }

    /**
     * Back closes the activity outright; popping fragments goes through onBack instead.
     */
    override fun onBackPressed() {
        finish()
    }
}
