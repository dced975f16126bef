/*
 * Runs the last step of the reporting flow: it builds a form map from the shared Report state, the
 * Session location and the config, and submits it through the Retrofit service. A successful
 * reply's report id starts a background coroutine that uploads each attached file in turn, then
 * shows the submitted dialog. The fragment's loading overlay is shown before the request and
 * hidden on failure or at the end. The four navigation methods return the user to an earlier step
 * by popping the back stack.
 */
package com.dalbedor.reportingtool.viewmodels

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.view.View
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel

import com.google.gson.Gson
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.MainActivity
import com.mm.neopanicguard.neopg.activity.ReportActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.util.L
import com.dalbedor.reportingtool.Common
import com.dalbedor.reportingtool.fragments.ReportSubmittedFragment
import com.dalbedor.reportingtool.fragments.Router
import com.dalbedor.reportingtool.fragments.SubmitReportFragment
import com.dalbedor.reportingtool.models.Report
import com.dalbedor.reportingtool.response.SubmitReportResponse

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SubmitReportViewModel : ViewModel() {

    /**
     * Flag 0 pops only the entries above the named one, so that step's fragment stays on top and
     * is shown again.
     */
    fun onWhatTypeOfReport(fragment: Fragment){
        fragment.requireActivity().supportFragmentManager.popBackStack("CategoriesFragment", 0)
    }
    fun onWhereAndWhen(fragment: Fragment){
        fragment.requireActivity().supportFragmentManager.popBackStack("PlaceDateFragment", 0)
    }
    fun onAdditionalInformation(fragment: Fragment){
        fragment.requireActivity().supportFragmentManager.popBackStack("SeverityFragment", 0)
    }
    fun onResponse(fragment: Fragment){
        fragment.requireActivity().supportFragmentManager.popBackStack("MediaFragment", 0)
    }

    /**
     * Values that are null are left out of the map instead of being sent empty.
     */
    fun submitReport(fragment: SubmitReportFragment){

        val sp = fragment.requireContext().getSharedPreferences("default", Context.MODE_PRIVATE)

        // The first call has no stored value, so a random UUID is stored; every later call reads
        // back and reuses that same id.
        var fingerprint  = sp.getString("fingerprint", UUID.randomUUID().toString())
        sp.edit().putString("fingerprint", fingerprint).apply()

        // Times are sent in UTC, for example "2024-01-05 14:03:00", whatever the device's zone.
        val format: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        format.timeZone = TimeZone.getTimeZone("UTC")

        // A report with no chosen place falls back to the device's last known location, and this
        // is written back into Report.
        if(Report.lat == null || Report.lon == null){
            var loc = Session.lastLocation
            if(loc != null){
                Report.lat = loc.latitude
                Report.lon = loc.longitude
            }
        }
        
        val params = HashMap<String, String>()
        params["device_fingerprint"] = fingerprint!!

        if(Report.categoryId != null)
            params["category_id"] = Report.categoryId.toString()


        if(Report.lat != null)
            params["latitude"]  = Report.lat.toString()

        if(Report.lon != null)
            params["longitude"]  = Report.lon.toString()

        // For user's last known location
        Session.lastLocation?.let {
            params["device_latitude"] = it.latitude.toString()
            params["device_longitude"] = it.longitude.toString()
        }

        params["is_anonymous"] = if(Report.isAnonymous) "1" else "0"

        // The address is sent only when the config's prompt value is above 0.
        if(Session.config?.data?.reverse_geocoding_prompt != null && (Session.config?.data?.reverse_geocoding_prompt ?: 0) > 0 && Report.whereAddress != null)
            params["address"] = Report.whereAddress!!

        if(Report.description != null)
            params["description"] = Report.description!!

        if(Report.severityLevel != null)
            params["severity_level"] = Report.severityLevel.toString()

        // Builds one entry per configured question, in config order; questions [q0, q1] with
        // answers [true, false] give [{question: q0, answer: yes}, {question: q1, answer: no}].
        if(Session.config?.data?.additionalQuestionsJson != null && Report.answers != null){
            val arr = ArrayList<HashMap<String, String>>()
            for ((i, json) in (Session.config?.data?.additionalQuestionsJson ?: emptyList()).withIndex()) {
                val map = HashMap<String, String>()
                map["question"] = json
                // Only true at the same index counts as yes; any other value gives no.
                if(Report.answers?.get(i) == true)
                    map["answer"] = "yes"
                else
                    map["answer"] = "no"

                arr.add(map)
            }

            params["additional_question_answers_json"] = Gson().toJson(arr)
        }

        // A report with no date is stamped with the current time, and Report keeps that value.
        if(Report.date == null)
            Report.date = Date()

        Report.date?.let {
            params["custom_created_at"] = format.format(it)
        }

        fragment.requireView().findViewById<FrameLayout>(R.id.loading).visibility = View.VISIBLE

        // The request is asynchronous; the loading overlay stays visible until a callback or
        // uploadMedia ends it.
        Common.retrofitPGService.submitReport(params).enqueue(object : Callback<SubmitReportResponse> {
            override fun onFailure(call: Call<SubmitReportResponse>, t: Throwable) {
                // A fragment that is no longer attached has no activity or view to update.
                if (!fragment.isAdded) return
                fragment.requireActivity().runOnUiThread {
                    fragment.requireView().findViewById<FrameLayout>(R.id.loading).visibility = View.INVISIBLE
                    (fragment.requireActivity() as MainActivity).showErrorSnackbar(t.localizedMessage ?: "")
                }
            }

            override fun onResponse(call: Call<SubmitReportResponse>, response: Response<SubmitReportResponse>) {
                response.body()?.apply {
                    // Media is uploaded only after the server has returned an id for the new
                    // report.
                    if(this.success == true)
                        uploadMedia(this.id!!, fragment)
                    else{
                        this.error?.firstOrNull()?.let {
                            (fragment.requireActivity() as MainActivity).showErrorSnackbar(it)
                        }
                        fragment.requireActivity().runOnUiThread() {
                            fragment.requireView().findViewById<FrameLayout>(R.id.loading).visibility = View.INVISIBLE
                        }
                    }
                }
                // A refusal without a body (an HTTP error) is a failed submit too.
                if (response.body() == null) onFailure(call, IOException("HTTP " + response.code()))

                print(
                    response.body()?.id
                )
            }

        })
    }

    /**
     * Files are sent one after another with blocking execute() calls inside the coroutine, so the
     * main thread is not held.
     */
    fun uploadMedia(reportId: Int, fragment: SubmitReportFragment){
        val contentResolver = fragment.requireActivity().applicationContext.contentResolver
        GlobalScope.launch {
            for (file in Report.files) {
                // file.second is the content Uri; file.first is the file name, used both for the
                // type check and as the multipart filename.
                val inputStream = contentResolver.openInputStream(file.second)!!
                var bytes = inputStream.use { it.readBytes() }

                // Images are decoded, turned upright from their EXIF orientation and re-encoded as
                // JPEG; other files are sent as read.
                if(file.first.endsWith("jpg") || file.first.endsWith("png")){
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    var rotatedBitmap = ReportActivity.rotateBitmap(bitmap, getOrientation(file.second, fragment))
                    bytes = compressBitmap(rotatedBitmap).toByteArray()
                }
                val requestBody: RequestBody =
                    RequestBody.create("image/*".toMediaTypeOrNull(), bytes)

                val body: MultipartBody.Part = MultipartBody.Part.createFormData(
                    "file",
                    file.first,
                    requestBody
                )

                // An error on one upload is only printed, so the loop goes on to the next file.
                try {
                    val mediaResponse = Common.retrofitPGService
                        .uploadMedia(
                            reportId,
                            body
                        ).execute().body()

                    print(mediaResponse?.url)

                } catch (e: Exception) {
                    print(e)
                }

            }
            // Called once, after every file has been tried, whatever each upload returned.
            showCompleteMessage(fragment)
        }
    }

    fun showCompleteMessage(fragment: SubmitReportFragment){
        // Skipped when the fragment has no view or has been detached, since the upload can finish
        // after the user has left.
        if(fragment.view?.findViewById<FrameLayout>(R.id.loading) != null && fragment.isAdded)
            fragment.requireActivity().runOnUiThread() {
                fragment.requireView().findViewById<FrameLayout>(R.id.loading).visibility = View.GONE
                // Clears the flow's routing before the confirmation dialog is shown.
                Router.reset()
                try{
                    // Any exception from showing the dialog is swallowed, so the loading overlay
                    // stays hidden regardless.
                    ReportSubmittedFragment.newInstance().show(fragment.childFragmentManager, "")
                } catch (e: Exception){}
            }
    }


    fun showConfirm(fragment: SubmitReportFragment){
        submitReport(fragment)
    }

    /**
     * Returns 0 if the stream can't be opened or read, and ORIENTATION_UNDEFINED if the image has
     * no orientation tag.
     */
    fun getOrientation(uri: Uri, fragment: SubmitReportFragment): Int {
        var orientation = 0
        try {
            val inputStream =
                fragment.requireActivity().contentResolver.openInputStream(uri)!!
            val exifInterface = inputStream.use { ExifInterface(it) }
            orientation = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return orientation
    }


    /**
     * Encodes as JPEG, lowering quality by 5 each pass until the output is under maxFileSize bytes
     * or quality reaches 5, and returns the stream from the last pass.
     */
    fun compressBitmap(bitmap: Bitmap): ByteArrayOutputStream {
        val maxFileSize = 4096000
        // The first pass subtracts 5 before encoding, so the first quality used is 100; a
        // 5,000,000-byte result at 100 leads to a second pass at 95.
        var quality = 105 // Start you initial quality (you can change it)
        var streamLength: Int
        val bmpPicByteArray: ByteArrayOutputStream = ByteArrayOutputStream()
        do {
            try {
                bmpPicByteArray.flush()
                // The stream is emptied so each pass measures only its own output.
                bmpPicByteArray.reset()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            quality -= 5
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bmpPicByteArray)
            val bmpPicByteArrayTmp: ByteArray = bmpPicByteArray.toByteArray()
            streamLength = bmpPicByteArrayTmp.size
            L.d("Quality: $quality")
            // Integer division prints whole MiB, so 3,000,000 bytes logs 2.
            L.d("Size: $streamLength  " + streamLength/1048576)
        } while (streamLength >= maxFileSize && quality > 5)
        return bmpPicByteArray
    }



}
