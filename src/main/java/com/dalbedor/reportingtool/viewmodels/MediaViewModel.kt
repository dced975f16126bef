/*
 * Collects the images a user attaches to a report and hands them, with a description, to Report
 * before moving on through Router. A camera capture first creates an empty JPEG in the app's
 * external Pictures folder and exposes it through a FileProvider URI. The photo is added only when
 * the camera returns RESULT_OK. A picked image is added after its name and size are read from the
 * content resolver. The same list object is kept in files and reposted through files_2 after every
 * change.
 */
package com.dalbedor.reportingtool.viewmodels

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.activity.MainActivity
import com.dalbedor.reportingtool.fragments.Router
import com.dalbedor.reportingtool.models.Report
import java.io.File
import java.io.IOException

class MediaViewModel : ViewModel() {

    /**
     * These are the request codes that onActivityResult matches; it returns false for any other
     * code so the caller can handle it.
     */
    val REQUEST_IMAGE_CAPTURE = 2
    val REQUEST_FILE = 3

    /**
     * Holds display-name and URI pairs in the order they were added; each change is followed by a
     * post of this same instance to files_2.
     */
    var files = arrayListOf<Pair<String, Uri>>()

    private val _files = MutableLiveData<ArrayList<Pair<String, Uri>>>()
    val files_2: LiveData<ArrayList<Pair<String, Uri>>> = _files

    /**
     * These are set only by startPhotoIntent. A model made after the process was killed while the
     * camera was open has none, and onActivityResult then adds no photo.
     */
    lateinit var currentPhotoPath: String
    lateinit var currentPhotoFile: File
    lateinit var currentPhotoUri: Uri

    fun onNext(
        fragment: Fragment,
        description: String
    ) {
        Report.description = description
        Report.files = files
        // This marks media as given even when files is empty; onSkip sets the flag the other way
        // and leaves description and files untouched.
        Report.mediaSkipped = false
        Router.onNext(fragment)
    }

    fun onSkip(fragment: Fragment) {
        Report.mediaSkipped = true
        Router.onNext(fragment)
    }

    fun startPhotoIntent(fragment: Fragment) {
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The file must exist before the camera starts so it has a target to write to;
        // createImageFile also sets currentPhotoPath and currentPhotoFile.
        val photoFile: File = createImageFile(fragment.requireActivity())
        // getUriForFile throws if the file's folder is not among the paths configured for this
        // authority.
        val photoURI: Uri = FileProvider.getUriForFile(
            fragment.requireActivity(),
            "com.mm.hollieguard.fileprovider",
            photoFile
        )
        currentPhotoUri = photoURI
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        fragment.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
    }

    @Throws(IOException::class)
    private fun createImageFile(activity: Activity): File {
        // Milliseconds keep names apart between shots, and createTempFile adds its own generated
        // digits before ".jpg".
        val timeStamp: String = System.currentTimeMillis().toString()
        val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile(
            "JPEG_${timeStamp}_", ".jpg", storageDir
        ).apply {
            currentPhotoPath = absolutePath
            currentPhotoFile = this
        }
    }

    fun onActivityResult(
        context: Context,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The list is posted even when no photo was added, and true tells the caller the
            // result was handled.
            if (::currentPhotoFile.isInitialized) files.add(Pair(currentPhotoFile.name, currentPhotoUri))
            _files.postValue(files)
            return true
        } else if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK) {
            val uri: Uri? = data?.data
            var safeToAdd: Boolean
            uri?.let {
                // Only DISPLAY_NAME and SIZE are read, from the first row.
                val returnCursor: Cursor? = context.contentResolver.query(uri, null, null, null, null)
                returnCursor?.use { cursor ->
                    cursor.moveToFirst()
                    val displayName: String? = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    val fileSize: Int = cursor.getInt(cursor.getColumnIndex(OpenableColumns.SIZE))
                    // Files of 2 MB or more are rejected unless they are JPG or PNG images
                    safeToAdd = false
                    // A 3 MB "scan.pdf" is refused, while a 3 MB "photo.png" or any 1 MB file
                    // passes. The suffix test is case-sensitive and has no dot, so "x.JPG" over
                    // 2097152 bytes is refused. Because of short-circuiting, displayName is
                    // dereferenced here only for large files.
                    if (fileSize < 2097152 || displayName!!.endsWith("jpg") || displayName.endsWith("png")) {
                        safeToAdd = true
                    }
                    if (!safeToAdd) {
                        // The context must be MainActivity, which shows the snackbar; any other
                        // context makes the cast throw.
                        val mainActivity: MainActivity = context as MainActivity;
                        mainActivity.showErrorSnackbar(R.string.file_size_exceed)
                    } else {
                        files.add(Pair(displayName!!, uri))
                        _files.postValue(files)
                    }
                }
            }
            // True is returned for every OK picker result, even when no URI came back or the file
            // was refused.
            return true
        }
        return false
    }

    fun startFilePicker(fragment: Fragment) {
        // Offers images from any content provider; the pick comes back to the fragment under
        // REQUEST_FILE.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        fragment.startActivityForResult(intent, REQUEST_FILE)
    }

    fun removeFile(file: Pair<String, Uri>) {
        // The pair must match a listed entry in both name and URI; only the first match is
        // removed.
        files.remove(file)
        _files.postValue(files)
    }
}
