package com.mm.neopanicguard.neopg.registrationv2.biometric

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_

/**
 * Biometric login with the stored credentials: whether it may be offered, and the system prompt
 * that asks for the fingerprint or face.
 */
object BiometricUtil {

    /**
     * True when the device has biometric hardware with at least one enrolled biometric.
     */
    fun isBiometricReady(context: Context): Boolean {
        return BiometricManager.from(context).canAuthenticate(BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Biometric login is offered when the server settings enable it (enable_mobile_biometrics),
     * the user has not switched it off (alarm profile settings) and the device is ready for it.
     */
    fun getBiometricsEnabled(): Boolean {
        val context = Session.context ?: return false
        val enabledBySettings = RegistrationManager_.getInstance_(context).settingsData?.data?.biometricsEnabled == true
        return enabledBySettings &&
            Storage.getInstance(context).isBiometricEnabled &&
            isBiometricReady(context)
    }

    /**
     * Shows the system prompt over activity. The listener hears success, or the error that ended
     * the prompt (ERROR_NEGATIVE_BUTTON when the user chose to log in another way). With
     * allowDeviceCredential the device PIN, pattern or password is offered too, and there is no
     * negative button.
     */
    fun showBiometricPrompt(
        title: String? = null,
        subtitle: String? = null,
        description: String? = null,
        activity: AppCompatActivity,
        listener: BiometricAuthListener,
        cryptoObject: BiometricPrompt.CryptoObject? = null,
        allowDeviceCredential: Boolean = false
    ) {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title ?: activity.getString(R.string.biometric_prompt_title))
            .setSubtitle(subtitle ?: activity.getString(R.string.biometric_prompt_subtitle))
            .setDescription(description)
            .setConfirmationRequired(false)
        val biometricClass = if (cryptoObject == null) BIOMETRIC_WEAK else BIOMETRIC_STRONG
        if (allowDeviceCredential) {
            promptInfo.setAllowedAuthenticators(biometricClass or DEVICE_CREDENTIAL)
        } else {
            promptInfo.setAllowedAuthenticators(biometricClass)
            promptInfo.setNegativeButtonText(activity.getString(R.string.biometric_prompt_negative))
        }

        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    listener.onBiometricAuthenticationError(errorCode, errString.toString())
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    listener.onBiometricAuthenticationSuccess(result)
                }
            })

        if (cryptoObject == null) {
            prompt.authenticate(promptInfo.build())
        } else {
            prompt.authenticate(promptInfo.build(), cryptoObject)
        }
    }
}
