package com.mm.neopanicguard.neopg.registrationv2.biometric

import androidx.biometric.BiometricPrompt

/**
 * A call-back for BiometricPrompt
 */
interface BiometricAuthListener {
    /**
     * Called when an unrecoverable error has been encountered and the operation is complete.
     */
    fun onBiometricAuthenticationError(errorCode: Int, errorMessage: String)

    /**
     * Called when a biometric (ex. fingerprint, face, etc.) is recognized.
     */
    fun onBiometricAuthenticationSuccess(result: BiometricPrompt.AuthenticationResult)
}
