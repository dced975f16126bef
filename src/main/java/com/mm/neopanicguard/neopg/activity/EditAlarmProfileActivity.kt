/*
 * Lets the user edit one alarm profile (personal, deterrent or stealth), plus app-wide settings
 * held in Storage such as distance units, tracking level, mandown, chat sound and biometric login.
 * Each profile has its own SharedPreferences file, chosen from the "ViewTag" intent extra.
 * onCreate reads that tag. loadFromSettings then resolves the file, opens an editor and fills the
 * controls, and it must run before onResume, which reuses that preference object. saveSettings
 * copies the controls back to the file and to analytics traits, and saveBtn, also run on back,
 * saves, releases Storage and closes the screen.
 */
package com.mm.neopanicguard.neopg.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.Const
import com.mm.neopanicguard.neopg.RemoteConfig_
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.objects.Mandown
import com.mm.neopanicguard.neopg.registrationv2.biometric.BiometricUtil
import com.mm.neopanicguard.neopg.registrationv2.views.SeekBarWithValue
import com.mm.neopanicguard.neopg.registrationv2.views.SegmentedView
import com.mm.neopanicguard.neopg.service.LocationService
import com.mm.neopanicguard.neopg.service.LocationService_
import com.mm.neopanicguard.neopg.util.SA
import com.segment.analytics.Traits

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * Open so that subclasses can override the hooks saveServerSettings, initView, loadSettings and
 * loadMandownState; saveServerSettings does nothing in this class.
 */
open class EditAlarmProfileActivity : BaseActivity() {
    // UOM: 0 = km, 1 = miles
    var uomIsMetrix: Int = 0
    /**
     * Tracking level last read from Storage by loadSettings; it is the preselected row in
     * showDialogTrackingLevel.
     */
    var trakingLevelId: Int = 0
    /**
     * Fetched in onResume and released in saveBtn; the profile-switch listener and saveBtn
     * dereference it with !!, so both rely on onResume having run first.
     */
    var storage: Storage? = null

    /**
     * Profile tag from the "ViewTag" extra; "edit_personal", "edit_deterrent" and "edit_stealth"
     * each pick both the preference file and the default-resource prefix, and the tag is replaced
     * when the user switches profile.
     */
    var bundleProfileName: String? = null

	/**
	 * Preference file of the profile being edited, set by loadFromSettings.
	 */
	var sharedPreferences: SharedPreferences? = null
    /**
     * Name of that file, e.g. "deterrent_profile"; it also prefixes the background image file
     * name.
     */
    var profilePrefsName: String? = null
    /**
     * Editor opened on sharedPreferences; every put in saveSettings and onActivityResult goes
     * through it and is persisted only by its commit.
     */
    var sharedEditor: SharedPreferences.Editor? = null

    /**
     * Maps the tag to a file name on every read, e.g. "edit_stealth" gives "stealth_profile"; an
     * unrecognised tag leaves profilePrefsName at its previous value, so the file used before is
     * returned again.
     */
    private val profilePreference: SharedPreferences
        get() {
            if (bundleProfileName.equals("edit_personal")) {
                profilePrefsName = "personal_profile"
            }
            if (bundleProfileName.equals("edit_deterrent")) {
                profilePrefsName = "deterrent_profile"
            }
            if (bundleProfileName.equals("edit_stealth")) {
                profilePrefsName = "stealth_profile"
            }

            Log.d("TAG", "loading prefs for $profilePrefsName")
            return applicationContext.getSharedPreferences(profilePrefsName, MODE_PRIVATE)
        }

    /**
     * Back always saves the profile first; saveBtn has already called finish by the time super
     * runs.
     */
    override fun onBackPressed() {
        saveBtn()
        super.onBackPressed()
    }

    /**
     * Persists the profile controls, then the app-wide settings, then releases the Storage
     * instance fetched in onResume and closes the screen.
     */
    fun saveBtn() {
        saveSettings()
        updateGlobalAppSettings()
        storage!!.release()
        finish()
    }

    /**
     * Sets how each seek bar turns raw progress into its shown value, matching how saveSettings
     * stores it: video count progress 2 shows 3, video length progress 2 shows 30, and shake
     * strength shows progress unchanged. When remote config lacks "settings_video_control", the
     * video setup block is hidden and the hint switches to the simplified text.
     */
    fun hideUIByBuildConfig() {
        findViewById<View>(com.mm.hollieguard.R.id.buttonBack).setOnClickListener { v -> onBackPressed() }
        val videoSeekBar = findViewById<View>(R.id.videoSeekBar) as SeekBarWithValue
        videoSeekBar.valueConverter = object : SeekBarWithValue.ValueConverter {
            override fun convertValue(progress: Int): Int {
                return progress + 1
            }
        }
        val shakeLengthSeekBar = findViewById<View>(R.id.shakeLengthSeekBar) as SeekBarWithValue
        shakeLengthSeekBar.valueConverter = object : SeekBarWithValue.ValueConverter {
            override fun convertValue(progress: Int): Int {
                return progress + 1
            }
        }
        val pressAndHoldSeekBar = findViewById<View>(R.id.pressAndHoldSeekBar) as SeekBarWithValue
        pressAndHoldSeekBar.valueConverter = object : SeekBarWithValue.ValueConverter {
            override fun convertValue(progress: Int): Int {
                return progress + 1
            }
        }
        val videoLengthSeekBar = findViewById<View>(R.id.videoLengthSeekBar) as SeekBarWithValue
        videoLengthSeekBar.valueConverter = object : SeekBarWithValue.ValueConverter {
            override fun convertValue(progress: Int): Int {
                return (progress + 1) * 10
            }
        }
        val shakeSeekBar = findViewById<View>(R.id.shakeSeekBar) as SeekBarWithValue
        shakeSeekBar.valueConverter = object : SeekBarWithValue.ValueConverter {
            override fun convertValue(progress: Int): Int {
                return progress
            }
        }
        if (!RemoteConfig_.getInstance_(this).hasFeature("settings_video_control")) {
            val root = findViewById<View>(R.id.linearLayoutVideoSetupRoot) as LinearLayout
            root.visibility = View.GONE
            val textViewVideoRecordingHint = findViewById<View>(R.id.textViewVideoRecordingHint) as TextView
            textViewVideoRecordingHint.text = resources.getString(R.string.video_recording_info_simplified)
        }
    }

    /**
     * Resolves the preference file for the current tag, opens a fresh editor on it, fills the
     * controls, labels both segmented controls and shows the deterrent or stealth layout. It
     * reinstalls the profile-switch listener on each call, and that listener calls this method
     * again after a switch.
     */
    fun loadFromSettings() {
        Log.d("TAG", "load settings")
        sharedPreferences = this.profilePreference
        sharedEditor = sharedPreferences!!.edit()
        Log.d("TAG", "pref name " + profilePrefsName)

        loadSettingsFromPref()

        val currentProfileControl = findViewById<View>(R.id.currentProfileControl) as SegmentedView

        currentProfileControl.setButtons(arrayOf(getString(R.string.deterrent),
                getString(R.string.stealth)))

        val activationTypeControl = findViewById<View>(R.id.activationTypeControl) as SegmentedView
        activationTypeControl.setButtons(arrayOf(getString(R.string.press),
                getString(R.string.shake)))

        // The activation-type listener does nothing; the choice is read from selectedIndex only
        // when saveSettings runs.
        activationTypeControl.selectionChangeListener = object : SegmentedView.SelectionChangeListener {
            override fun onSelectionChanged(selectedIndex: Int) {
            }
        }



        // Deterrent shows the alarm block and hides the background-image row, and stealth does the
        // reverse. For the personal profile neither branch runs, so the background row keeps its
        // current visibility and the alarm block is shown at the end.
        if (profilePrefsName.equals("deterrent_profile")) {
            val currentProfileControl = findViewById<View>(R.id.currentProfileControl) as SegmentedView
            currentProfileControl.selectedIndex = 0
            val profileDescription = findViewById<View>(R.id.profileDescription) as TextView
            profileDescription.text = getString(R.string.deterrent_profile_hint)
            val deterrentProfileContainer = findViewById<View>(R.id.alarm_container) as LinearLayout
            deterrentProfileContainer.visibility = View.VISIBLE

            findViewById<View>(R.id.alert_background_row).visibility = View.GONE
        }
        if (profilePrefsName.equals("stealth_profile")) {
            val currentProfileControl = findViewById<View>(R.id.currentProfileControl) as SegmentedView
            currentProfileControl.selectedIndex = 1
            val profileDescription = findViewById<View>(R.id.profileDescription) as TextView
            profileDescription.text = getString(R.string.stealth_profile_hint)
            val stealthProfileContainer = findViewById<View>(R.id.alarm_container) as LinearLayout
            stealthProfileContainer.visibility = View.GONE

            findViewById<View>(R.id.alert_background_row).visibility = View.VISIBLE
        }

        // Index 0 means deterrent and 1 means stealth; choosing the profile already being edited
        // does nothing.
        currentProfileControl.selectionChangeListener = object : SegmentedView.SelectionChangeListener {
            override fun onSelectionChanged(selectedIndex: Int) {
                var mode = ""
                when (selectedIndex) {
                    0 -> {
                        mode = "edit_deterrent"
                    }

                    1 -> {
                        mode = "edit_stealth"
                    }
                }
                Log.d("TAG", "mode $mode")
                if (!bundleProfileName.equals(mode, ignoreCase = true)) {
                    SA.identify(Traits().apply {
                        putValue(SA.IdentifyField.alert_type.value, if (selectedIndex == 0) "Deterrent" else "Stealth")
                    })
                    // Must run before bundleProfileName changes: the editor still points at the
                    // old file, so the current controls are saved into the profile being left, not
                    // the one being entered.
                    saveSettings()
                    bundleProfileName = mode
                    if ("edit_deterrent".equals(mode, ignoreCase = true)) {
                        // Storage records the active profile as "deterrent" or "stealth" and saves
                        // it before the screen reloads from the new profile's file.
                        storage!!.setProfile("deterrent")
                    } else if ("edit_stealth".equals(mode, ignoreCase = true)) {
                        storage!!.setProfile("stealth")
                    }
                    storage!!.save()
                    // Rebuilds sharedPreferences and sharedEditor for the new tag, so later saves
                    // go to the new profile's file.
                    loadFromSettings()
                }
            }
        }

        val alarmLinearLayout = findViewById<View>(R.id.alarm_container) as LinearLayout
        if (!profilePrefsName.equals("stealth_profile")) alarmLinearLayout.visibility = View.VISIBLE
    }


    /**
     * Throws NullPointerException when the activity has no support action bar, because the result
     * is dereferenced with !!.
     */
    fun hideActionBar() {
        val actionBar = supportActionBar
        actionBar!!.hide()
    }

    /**
     * Shows the video recording block unless the registration settings ask to hide alert videos;
     * those settings must already be loaded, since data is dereferenced with !!.
     */
    fun hideVideoRecordingIfNeeded() {
        val provider = RegistrationManager_.getInstance_(Session.context)
        val data = provider.settingsData.data!!
        if (!data.hideAlertVideos) {
            findViewById<LinearLayout>(R.id.video_record_layout).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.video_record_layout).visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Relies on loadFromSettings having set sharedPreferences before the first resume. It reopens
     * the editor, fetches Storage for saveBtn and the profile switch, and refreshes the app-wide
     * controls.
     */
    override fun onResume() {
        sharedEditor = this.sharedPreferences!!.edit()
        storage = Storage.getInstance(applicationContext)
        super.onResume()
        loadSettings()
    }

    /**
     * Writes each control under its preference key and the same value into one analytics Traits
     * object, which is sent once before the commit. Numbers are stored as strings: shake values as
     * raw progress, video count as progress + 1, and video length as (progress + 1) * 10, so video
     * length progress 2 is stored as "30".
     */
    private fun saveSettings() {
        Log.d("TAG", "saving settings")
        val shakeSeekBar = findViewById<View>(R.id.shakeSeekBar) as SeekBarWithValue
        Log.d("TAG", "shake strength save " + shakeSeekBar.progress)

        val identify = Traits()
        sharedEditor!!.putBoolean("alarm", (findViewById<View>(R.id.alarmCheckBox) as Switch).isChecked)
        identify.putValue(SA.IdentifyField.light_and_sound.value, (findViewById<View>(R.id.alarmCheckBox) as Switch).isChecked)

        // Press (index 0) stores slide_activate=true and Shake (index 1) stores shake_active=true,
        // so exactly one of them is true; both_activate comes from the separate shake-to-raise
        // switch.
        sharedEditor!!.putBoolean("slide_activate", (findViewById<View>(R.id.activationTypeControl) as SegmentedView).selectedIndex == 0)
        sharedEditor!!.putBoolean("both_activate", (findViewById<View>(R.id.switchShakeToRaiseAlert) as Switch).isChecked)
        sharedEditor!!.putBoolean("shake_active", (findViewById<View>(R.id.activationTypeControl) as SegmentedView).selectedIndex == 1)

        sharedEditor!!.putBoolean("pulse", (findViewById<View>(R.id.pulseCheckBox) as Switch).isChecked)
        identify.putValue(SA.IdentifyField.vibrate_tracking.value, (findViewById<View>(R.id.pulseCheckBox) as Switch).isChecked)

        sharedEditor!!.putBoolean("heartbeat", (findViewById<View>(R.id.hearbeatCheckBox) as Switch).isChecked)
        identify.putValue(SA.IdentifyField.vibrate_alert.value, (findViewById<View>(R.id.hearbeatCheckBox) as Switch).isChecked)

        sharedEditor!!.putBoolean("video", (findViewById<View>(R.id.videoCheckBox) as Switch).isChecked)
        identify.putValue(SA.IdentifyField.video_recording.value, (findViewById<View>(R.id.videoCheckBox) as Switch).isChecked)

        sharedEditor!!.putBoolean("use_front_camera", (findViewById<View>(R.id.useFrontCameraCheckBox) as Switch).isChecked)
        identify.putValue(SA.IdentifyField.front_facing_camera.value, (findViewById<View>(R.id.useFrontCameraCheckBox) as Switch).isChecked)

        sharedEditor!!.putString("shake_strength", shakeSeekBar.progress.toString())
        identify.putValue(SA.IdentifyField.shake_strength.value, shakeSeekBar.progress)

        sharedEditor!!.putString("shake_length", (findViewById<View>(R.id.shakeLengthSeekBar) as SeekBarWithValue).progress.toString())
        identify.putValue(SA.IdentifyField.shake_length.value, (findViewById<View>(R.id.shakeLengthSeekBar) as SeekBarWithValue).progress)

        sharedEditor!!.putString("press_and_hold_length", (findViewById<View>(R.id.pressAndHoldSeekBar) as SeekBarWithValue).progress.toString())
        identify.putValue(SA.IdentifyField.hold_length.value, (findViewById<View>(R.id.pressAndHoldSeekBar) as SeekBarWithValue).progress)

        sharedEditor!!.putString("video_number", ((findViewById<View>(R.id.videoSeekBar) as SeekBarWithValue).progress + 1).toString())
        identify.putValue(SA.IdentifyField.video_count.value, (findViewById<View>(R.id.videoSeekBar) as SeekBarWithValue).progress + 1)

        sharedEditor!!.putString("video_length", (((findViewById<View>(R.id.videoLengthSeekBar) as SeekBarWithValue).progress + 1) * 10).toString())
        identify.putValue(SA.IdentifyField.video_length.value, (((findViewById<View>(R.id.videoLengthSeekBar) as SeekBarWithValue).progress + 1) * 10))

        sharedEditor!!.putBoolean("soft_alert", (findViewById<View>(R.id.soft_alert_check_box) as Switch).isChecked)

        SA.identify(identify)

        // commit writes synchronously, so the file is updated before the server hook runs.
        sharedEditor!!.commit()
        saveServerSettings()

    }

    /**
     * Reverses saveSettings: each control gets the stored value or, when the key is absent, a
     * default from session settings or from a profile-prefixed string resource. Stored strings are
     * parsed as integers, so video_number "3" becomes progress 2 and video_length "30" becomes
     * progress 2, and a non-numeric value throws NumberFormatException.
     */
    private fun loadSettingsFromPref() {
        (findViewById<View>(R.id.alarmCheckBox) as Switch).isChecked = sharedPreferences!!.getBoolean("alarm", Session.getInstance().settingsData.alarmSecondShake)

        // slide_activate true gives 1, and 1 xor 1 selects index 0 (Press); false gives 0 xor 1,
        // which selects index 1 (Shake), matching what saveSettings writes.
        val activityPart = if (sharedPreferences!!.getBoolean("slide_activate", getDefaultBooleanSetting("slide_activate"))) 1 else 0
       val both = sharedPreferences!!.getBoolean("both_activate", getDefaultBooleanSetting("both_activate"))
        (findViewById<View>(R.id.switchShakeToRaiseAlert) as Switch).isChecked = both
        (findViewById<View>(R.id.activationTypeControl) as SegmentedView).selectedIndex = activityPart xor 1

        (findViewById<View>(R.id.pulseCheckBox) as Switch).isChecked = sharedPreferences!!.getBoolean("pulse",
                getDefaultBooleanSetting("pulse"))
        (findViewById<View>(R.id.hearbeatCheckBox) as Switch).isChecked = sharedPreferences!!.getBoolean("heartbeat",
                getDefaultBooleanSetting("heartbeat"))
        (findViewById<View>(R.id.videoCheckBox) as Switch).isChecked = sharedPreferences!!.getBoolean("video",
                getDefaultBooleanSetting("video"))
        (findViewById<View>(R.id.useFrontCameraCheckBox) as Switch).isChecked = sharedPreferences!!.getBoolean("use_front_camera",
                getDefaultBooleanSetting("use_front_camera"))

        (this.findViewById<View>(R.id.videoSeekBar) as SeekBarWithValue).progress = Integer
                .parseInt(sharedPreferences!!.getString("video_number", getDefaultStringSetting("video_number"))!!) - 1
        (this.findViewById<View>(R.id.shakeSeekBar) as SeekBarWithValue).progress = Integer
                .parseInt(sharedPreferences!!.getString("shake_strength", Session.getInstance().settingsData.shakeStrength.toString())!!)
        (this.findViewById<View>(R.id.shakeLengthSeekBar) as SeekBarWithValue).progress = Integer
                .parseInt(sharedPreferences!!.getString("shake_length", Session.getInstance().settingsData.shakeLength.toString())!!)
        (this.findViewById<View>(R.id.pressAndHoldSeekBar) as SeekBarWithValue).progress = Integer
                .parseInt(sharedPreferences!!.getString("press_and_hold_length", Session.getInstance().settingsData.pressAndHoldLength.toString())!!)
        (this.findViewById<View>(R.id.videoLengthSeekBar) as SeekBarWithValue).progress = (Integer.parseInt(sharedPreferences!!.getString("video_length", getDefaultStringSetting("video_length"))!!)
                / 10 - 1)
        Log.d("TAG", "shake strength load " + sharedPreferences!!.getString("shake_strength", getDefaultStringSetting("shake_strength")))

        (findViewById<View>(R.id.soft_alert_check_box) as Switch).isChecked = sharedPreferences!!.getBoolean("soft_alert",
                getDefaultBooleanSetting("soft_alert"))

    }

    /**
     * Defaults for boolean keys. heartbeat follows the registration setting
     * vibrationInAlertOnByDefault, where null or any value other than 0 gives true; pulse follows
     * session settings; soft_alert is always false. Other keys read a string resource named by
     * getPrefix, e.g. "d_video" for the deterrent profile, and only the text "on" counts as true.
     */
    private fun getDefaultBooleanSetting(param: String): Boolean {
        when (param) {
            "heartbeat" -> {
                val data = RegistrationManager_.getInstance_(Session.context).settingsData.data!!
                val value = data.vibrationInAlertOnByDefault
                // Vibration is on unless the server explicitly sends 0
                return !(value != null && value.toInt() == 0)
            }
            "pulse" -> return Session.getInstance().settingsData.pulse_enabled
            "soft_alert" -> return false
        }
        // A missing resource leaves getIdentifier at 0, so getString throws; that case is logged
        // and treated as false.
        try {
            val resourceId = Session.unwrappedContext.resources.getIdentifier(
                    getPrefix(param), "string", packageName)
            val value = Session.context.resources.getString(resourceId)
            return value == "on"
        } catch (e: Resources.NotFoundException) {
            Log.w(TAG, String.format("getDefaultBooleanSetting(%s): %s", param, e.localizedMessage))
            return false
        }

    }

    /**
     * Same lookup as the boolean default but returns the raw text for later integer parsing; a
     * missing resource is not caught here, so Resources.NotFoundException reaches the caller.
     */
    private fun getDefaultStringSetting(param: String): String {

        val resourceId = Session.unwrappedContext.resources.getIdentifier(
                getPrefix(param), "string", packageName)
        return Session.context.resources.getString(resourceId)
    }

    /**
     * Prepends "p_", "d_" or "s_" for the personal, deterrent or stealth tag, e.g. "edit_stealth"
     * with "video" gives "s_video"; any other tag, including null, returns the key unchanged.
     */
    private fun getPrefix(param: String): String {
        var param = param
        if (bundleProfileName.equals("edit_personal")) {
            param = "p_" + param
        }
        if (bundleProfileName.equals("edit_deterrent")) {
            param = "d_" + param
        }
        if (bundleProfileName.equals("edit_stealth")) {
            param = "s_" + param
        }
        return param
    }

    /**
     * Hook called after every saveSettings and at the end of resetSettings; it is empty here so
     * subclasses can push the values elsewhere.
     */
    open fun saveServerSettings() {
    }

    /**
     * Lets any app that handles image/jpeg return a picture; the result arrives in
     * onActivityResult under ACTIVITY_RESULT_SELECT_PHOTO.
     */
    fun replaceAlertBG() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/jpeg"
        startActivityForResult(photoPickerIntent, ACTIVITY_RESULT_SELECT_PHOTO)
    }

    /**
     * Cancelled picks and other request codes pass through untouched. The picked image is
     * measured, decoded at reduced size and written as PNG under the app's external files dir in
     * "emergency". Its path is recorded both in Storage and in the profile file under
     * "fake_desktop".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == ACTIVITY_RESULT_SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            try {
                val dataUri = data!!.data

                // Read the image bounds only
                val dbo = BitmapFactory.Options()
                // With inJustDecodeBounds only outWidth and outHeight are filled and no bitmap is
                // allocated, so the real decode below opens a new stream.
                dbo.inJustDecodeBounds = true
                try {
                    contentResolver.openInputStream(dataUri!!)?.use { BitmapFactory.decodeStream(it, null, dbo) }
                } catch (fnfe: FileNotFoundException) {
                    // An unreadable URI ends the handling silently, without the error dialog.
                    return
                }
                var width = dbo.outWidth
                var height = dbo.outHeight
                var inSampleSize = 1
                // Halves both sides while both halves would stay at least 512, doubling the sample
                // size each time. Example: 3000x2000 becomes 1500x1000 with inSampleSize 2; the
                // next halving would give a height of 500, so the loop stops. Images under 1024 on
                // either side are decoded at full size.
                while (width / 2 >= 512 && height / 2 >= 512) {
                    width /= 2
                    height /= 2
                    inSampleSize *= 2
                }
                val options = BitmapFactory.Options()
                options.inSampleSize = inSampleSize
                options.inDither = false
                options.inPurgeable = true
                options.inInputShareable = true
                options.inTempStorage = ByteArray(16 * 1024)
                val scaledImage: Bitmap?
                try {
                    scaledImage = contentResolver.openInputStream(dataUri!!)?.use { BitmapFactory.decodeStream(it, null, options) }
                } catch (fnfe: FileNotFoundException) {
                    return
                }

                // mkdir returning false is taken to mean the directory exists; if it really is
                // missing, the FileOutputStream below throws and the failure is only logged.
                val emergencyDir = File(
                        Session.context.getExternalFilesDir(null),
                        "/emergency")
                if (emergencyDir.mkdir())
                    Log.v(TAG, "Emergency dir created: $emergencyDir")
                else
                    Log.v(TAG, "Assume Emergency dir already exists: $emergencyDir")

                // Stores one image per profile, e.g. "stealth_profile_fakedesktop.png", so a new
                // pick overwrites the previous file of that profile.
                val imageFile = File(emergencyDir, "${profilePrefsName}_fakedesktop.png")

                try {
                    val out = FileOutputStream(imageFile)
                    out.use { scaledImage!!.compress(Bitmap.CompressFormat.PNG, 90, out) }
                    Log.v(TAG, "Image scaled to " + imageFile.absolutePath)
                    // Storage keeps the absolute path under the profile file name, and that
                    // fetched instance is released at once.
                    Storage.getInstance(applicationContext)
                            .setWallpaperPath(imageFile.absolutePath, profilePrefsName).release()

                    // Only the file name goes into the profile preferences; the full path lives in
                    // Storage.
                    sharedEditor!!.putString("fake_desktop", profilePrefsName + "_fakedesktop.png")
                    sharedEditor!!.commit()
                } catch (e: Exception) {
                    // A failed write is only logged, and the user sees no dialog for it.
                    Log.d(TAG, "Failed to save file: " + imageFile.absolutePath
                            + ", e = " + e.message)
                }

                // Clean up scaled image bitmap
                scaledImage!!.recycle()
            } catch (e: Exception) {
                // Any other exception ends here and shows the incorrect-file dialog, for example a
                // missing result intent, or a bitmap that failed to decode and reaches
                // scaledImage!!.recycle() as null.
                showErrorDialog(getString(R.string.incorrect_file))
            }

        }
    }

    fun heartbeatHideIfNeeded() {
        if (!Const.VIBRATE_IN_TRACKING) {
            findViewById<View>(R.id.hearbeat_container).visibility = View.GONE
        }
    }

    fun pulseHideIfNeeded() {
        if (!Const.VIBRATE_IN_ALERT) {
            findViewById<View>(R.id.pulse_container).visibility = View.GONE
        }
    }

    /**
     * Resets the controls to defaults from session settings and profile-prefixed resources, then
     * calls the server hook. Activation type follows the same mapping as loading: a true
     * slide_activate default selects Press (0) and false selects Shake (1). Nothing is written to
     * the profile file here; the defaults are saved only when saveSettings runs, such as on back.
     */
    fun resetSettings() {

        val alarm_second_shake = Session.getInstance().settingsData.alarmSecondShake
        val shake_strength = Session.getInstance().settingsData.shakeStrength
        val shake_length = Session.getInstance().settingsData.shakeLength
        val pulse_enabled = Session.getInstance().settingsData.pulse_enabled
        val heartbeat_enabled = Session.getInstance().settingsData.heartbeat_enabled

        (findViewById<View>(R.id.alarmCheckBox) as Switch).isChecked = alarm_second_shake

        (findViewById<View>(R.id.activationTypeControl) as SegmentedView).selectedIndex = if (!getDefaultBooleanSetting("slide_activate")) {
            1
        } else {
            0
        }
        (findViewById<View>(R.id.switchShakeToRaiseAlert) as Switch).isChecked = getDefaultBooleanSetting("both_activate")


        (findViewById<View>(R.id.pulseCheckBox) as Switch).isChecked = pulse_enabled
        (findViewById<View>(R.id.hearbeatCheckBox) as Switch).isChecked = heartbeat_enabled
        (findViewById<View>(R.id.videoCheckBox) as Switch).isChecked = getDefaultBooleanSetting("video")
        (findViewById<View>(R.id.useFrontCameraCheckBox) as Switch).isChecked = getDefaultBooleanSetting("use_front_camera")

        (this.findViewById<View>(R.id.videoSeekBar) as SeekBarWithValue).progress = Integer.parseInt(getDefaultStringSetting("video_number")) - 1
        (this.findViewById<View>(R.id.shakeSeekBar) as SeekBarWithValue).progress = shake_strength
        (this.findViewById<View>(R.id.shakeLengthSeekBar) as SeekBarWithValue).progress = shake_length
        (this.findViewById<View>(R.id.pressAndHoldSeekBar) as SeekBarWithValue).progress = Integer.parseInt(getDefaultStringSetting("press_and_hold_length"))
        (this.findViewById<View>(R.id.videoLengthSeekBar) as SeekBarWithValue).progress = Integer.parseInt(getDefaultStringSetting("video_length")) / 10 - 1

        this.saveServerSettings()
    }

    companion object {

        /**
         * Request code that links replaceAlertBG to onActivityResult.
         */
        private const val ACTIVITY_RESULT_SELECT_PHOTO = 111

        /**
         * Same text as the preference key saveSettings uses for the front-camera switch.
         */
        const val USE_FRONT_CAMERA = "use_front_camera"
        private const val TAG = " EditAlarmProfileA"
    }

    /**
     * Reads only the profile tag and touches no views or preferences; loadFromSettings must still
     * run before onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = getIntent()
        // A missing extra leaves bundleProfileName null, which matches no tag, so getPrefix adds
        // no prefix and profilePreference returns the last resolved file.
        bundleProfileName = intent?.getStringExtra("ViewTag")

    }

    fun goToMandown() {
        val intent = Intent()
        intent.setClass(applicationContext, MandownSettingsActivity_::class.java)
        startActivity(intent)

    }

    /**
     * Shows the mandown, chat-sound and biometric rows only when mandown is in the settings, chat
     * is enabled or the device is ready for biometrics. It sets four switches from Storage and
     * always hides the ghost-mode row. Each call can also start or stop the mandown service to
     * match the stored switch.
     */
    open fun loadMandownState() {
        findViewById<Switch>(R.id.mandown_active_button).visibility = if (Mandown.hasMandownInSettings()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewById<TextView>(R.id.customizeMandownTextView).visibility = if (Mandown.hasMandownInSettings()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewById<LinearLayout>(R.id.mandownRoot).visibility = if (Mandown.hasMandownInSettings()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewById<LinearLayout>(R.id.chatSoundRoot).visibility = if (Session.getInstance().settingsResponse.data.chatEnabled) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewById<ConstraintLayout>(R.id.biometricRoot).visibility = if (BiometricUtil.isBiometricReady(Session.context)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewById<Switch>(R.id.chat_sound_active_button).isChecked = Storage.getInstance(this).chatSoundEnabled
        findViewById<Switch>(R.id.biometric_active_button).isChecked = Storage.getInstance(this).isBiometricEnabled
        findViewById<Switch>(R.id.ghost_mode_enabled_on_login).isChecked = Storage.getInstance(this).getGhostModeEnabledOnLogin()
        val checked = Storage.getInstance(this).mandownEnabled
        findViewById<Switch>(R.id.mandown_active_button).isChecked = checked
        // The service is left alone while a meeting with mandown runs, and when mandown is not
        // offered at all.
        if (!(Session.isMeetingRunning && Session.isMeetingWithMandown) && Mandown.hasMandownInSettings()) {
            if (checked) {
                this.startMandownService()
            } else {
                this.stopMandownService()
            }
        }
        findViewById<LinearLayout>(R.id.ghostModeRoot).visibility = View.GONE
    }

    /**
     * The new state is stored first, so loadMandownState reads it back and starts or stops the
     * service to match.
     */
    fun onMandownActiveButton(isChecked: Boolean, buttonView: CompoundButton) {
        Storage.getInstance(applicationContext).mandownEnabled = isChecked
        loadMandownState()
    }

    /**
     * Reloading redraws the switches, but the ghost-mode row stays hidden.
     */
    fun onGhostModeButton(isChecked: Boolean, buttonView: CompoundButton) {
        Storage.getInstance(applicationContext).ghostModeEnabledOnLogin = isChecked
        loadMandownState()
    }

    fun onChatSoundActiveButton(isChecked: Boolean, buttonView: CompoundButton) {
        Storage.getInstance(applicationContext).chatSoundEnabled = isChecked
    }

    fun onBiometricActiveButton(isChecked: Boolean, buttonView: CompoundButton) {
        Storage.getInstance(applicationContext).enableBiometricLogin(isChecked)
    }

    /**
     * Labels the units and tracking-level controls and installs their listeners; each listener
     * writes the choice to Storage, reports it to analytics and calls loadSettings to redraw from
     * Storage.
     */
    open fun initView() {
        SA.screen(SA.Screen.appSettings)
        supportActionBar!!.hide()

        val uomControl = findViewById<View>(R.id.uomControl) as SegmentedView
        uomControl.setButtons(arrayOf(getString(R.string.reg_km),
                getString(R.string.reg_miles)))

        // Index 0 is km and 1 is miles, the same mapping loadSettings reads back.
        uomControl.selectionChangeListener = object : SegmentedView.SelectionChangeListener {
            override fun onSelectionChanged(selectedIndex: Int) {
                Storage.getInstance(this@EditAlarmProfileActivity).setUOMIsMetric(selectedIndex == 0)
                SA.identify(Traits().apply {
                    putValue(SA.IdentifyField.distance_units.value, if (selectedIndex == 0) "km" else "Miles")
                })
                loadSettings()
            }
        }

        val items = arrayOf(getString(R.string.tracking_level_low), getString(R.string.tracking_level_normal), getString(R.string.tracking_level_hight))
        val trackingLevelControl = findViewById<View>(R.id.trackingLevelControl) as SegmentedView
        trackingLevelControl.setButtons(items)
        trackingLevelControl.numberOfButtons = items.size
        trackingLevelControl.updateButtonsColor()

        // The selected index is stored directly as the tracking level and items[selectedIndex]
        // names it for analytics, so the button order (low, normal, high) must match the stored
        // level ids.
        trackingLevelControl.selectionChangeListener = object : SegmentedView.SelectionChangeListener {
            override fun onSelectionChanged(selectedIndex: Int) {
                Storage.getInstance(this@EditAlarmProfileActivity).setTrakingLevel(selectedIndex)
                SA.identify(Traits().apply {
                    putValue(SA.IdentifyField.tracking_level.value, items[selectedIndex])
                })
                // The UPDATE_LOCATION_REQUEST extra makes LocationService_ pick up the new
                // tracking level.
                val serviceIntent = Intent(this@EditAlarmProfileActivity, LocationService_::class.java)
                serviceIntent.putExtra("UPDATE_LOCATION_REQUEST", true)
                startService(serviceIntent)
                loadSettings()
            }
        }
    }

    /**
     * Reads tracking level and units from Storage into the controls, then refreshes the mandown
     * block, which may start or stop the mandown service.
     */
    open fun loadSettings() {
        trakingLevelId = Storage.getInstance(this).getTrakingLevel()
        (findViewById<View>(R.id.trackingLevelControl) as SegmentedView).selectedIndex = trakingLevelId
        (findViewById<View>(R.id.trackingLevelControl) as SegmentedView).updateButtonsColor()

        // Set UOM
        uomIsMetrix = if (Storage.getInstance(this).getUOMIsMetric()) 0 else 1
        (findViewById<View>(R.id.uomControl) as SegmentedView).selectedIndex = uomIsMetrix
        loadMandownState()
    }

    fun hideUOM() {
    }

    /**
     * Alternative tracking-level picker: the row at trakingLevelId starts checked, and the chosen
     * label is turned back into an id with TrackingLevel.getIdFromString before it is stored, so
     * labels and ids are paired by text rather than position.
     */
    protected fun showDialogTrackingLevel() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.tracking_level_select)
        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice)
        arrayAdapter.add(getString(LocationService.TrackingLevel.LOW.stringResourse))
        arrayAdapter.add(getString(LocationService.TrackingLevel.NORMAL.stringResourse))
        arrayAdapter.add(getString(LocationService.TrackingLevel.HIGH.stringResourse))

        builder.setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }

        builder.setSingleChoiceItems(arrayAdapter,
                trakingLevelId) { dialog, which ->
            val strName = arrayAdapter.getItem(which) as String
            Storage.getInstance(this).setTrakingLevel(LocationService.TrackingLevel.getIdFromString(this, strName))

            // Sends the same service request as the segmented control, then redraws the screen and
            // closes the dialog.
            val serviceIntent = Intent(this, LocationService_::class.java)
            serviceIntent.putExtra("UPDATE_LOCATION_REQUEST", true)
            startService(serviceIntent)

            loadSettings()
            dialog.dismiss()
        }
        builder.show()
    }

}
