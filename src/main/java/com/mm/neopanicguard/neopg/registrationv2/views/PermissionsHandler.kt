/*
 * Drives the location permission flow for an Activity. Foreground location is requested first and,
 * on Android Q and later, background location is requested separately once foreground is held. The
 * host must forward onStart and onRequestPermissionsResult. Each result either continues the
 * chain, shows a rationale, or sets haveToAskPermissionsOnResume so the next onStart retries. Once
 * the permissions are held, the handler starts the location service when settings require a login
 * footprint, or otherwise calls proceedToNextActivity. A persisted "don't show again" flag and
 * rationaleShown together detect a permanent denial.
 */
package com.mm.neopanicguard.neopg.registrationv2.views

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettingsResponse
import com.mm.neopanicguard.neopg.util.PermissionUtils
import com.mm.neopanicguard.neopg.util.SA
import com.mm.neopanicguard.neopg.util.Utils
import com.segment.analytics.Traits

class PermissionsHandler(
    val context: Activity,
    val handlerListener: PermissionHandlerListener
) {
    /**
     * Set after a rationale is shown for a denial the system will no longer prompt for. The next
     * onStart then checks again and proceeds if the permissions are now held.
     */
    var haveToAskPermissionsOnResume: Boolean = false
    var rationaleShown = false // true once a rationale has been shown for a denied request

    interface PermissionHandlerListener {
        fun proceedToNextActivity()
    }

    fun onStart() {
        if (haveToAskPermissionsOnResume) {
            if (callPermissions()) {
                Utils.startLocationListenerService(context)
                handlerListener.proceedToNextActivity()
            }
        } else {
            val settings =
                RegistrationManager_.getInstance_(context).settingsData
            // False when the settings or their data are null, so nothing is requested then.
            val requireFootprint = settings?.data != null && settings.data!!.requireLoginFootprint
            if (requireFootprint) {
                if (callPermissions()) {
                    Utils.startLocationListenerService(context)
                }
            }
        }
    }

    /**
     * Returns true only when every needed permission is already held. Otherwise it fires one
     * request and returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    fun callPermissions(): Boolean {
        if (!PermissionUtils.isPermissionsGranted(context, PermissionUtils.getLocationPermissions())) {
            // The request code must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                context, PermissionUtils.getLocationPermissions(),
                PermissionUtils.MULTIPLE_PERMISSIONS
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!PermissionUtils.isPermissionsGranted(context, PermissionUtils.getLocationBackgroundPermission())) {
                ActivityCompat.requestPermissions(
                    context, PermissionUtils.getLocationBackgroundPermission(),
                    PermissionUtils.MULTIPLE_PERMISSIONS
                )
            } else {
                return true
            }
        } else {
            return true
        }
        return false
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PermissionUtils.MULTIPLE_PERMISSIONS) {
            // Reads the actual grant state instead of grantResults, so it also covers permissions
            // granted earlier.
            if (PermissionUtils.isPermissionsGranted(
                    context,
                    PermissionUtils.getLocationPermissions()
                )
            ) {
                // Only a two-permission result with both entries granted clears the denial state
                // and reports location as allowed. The one-permission background result never
                // does.
                if (permissions.isNotEmpty() && permissions.size == 2) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    ) {
                        Storage.getInstance(context).setDontShowAgainPermissionChecked(false)
                        rationaleShown = false
                        val traits = Traits()
                            .putValue(SA.IdentifyField.location_allowed.value, true )
                        SA.identify(traits)
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (PermissionUtils.isPermissionsGranted(
                            context,
                            PermissionUtils.getLocationBackgroundPermission()
                        )
                    ) {
                        val settings =
                            RegistrationManager_.getInstance_(context).settingsData
                        // With a footprint required, this only starts the service and does not
                        // proceed. Without one, it proceeds.
                        val requireFootprint = settings?.data != null && settings.data!!.requireLoginFootprint
                        if (requireFootprint) {
                            Utils.startLocationListenerService(context)
                        } else {
                            handlerListener.proceedToNextActivity()
                        }
                    } else {
                        // A permanent denial was recorded earlier, so only the rationale can help.
                        // onStart retries afterwards.
                        if (Storage.getInstance(context).dontShowAgainPermissionChecked) {
                            PermissionUtils.showRationale(context,
                                PermissionUtils.getLocationBackgroundPermission()
                            )
                            haveToAskPermissionsOnResume = true
                        } else {
                            // The system still allows prompting, so explain first and remember
                            // that an explanation was shown.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(
                                    context,
                                    PermissionUtils.getLocationBackgroundPermission()[0]
                                )
                            ) {
                                PermissionUtils.showRationale(context,
                                    PermissionUtils.getLocationBackgroundPermission()
                                )
                                rationaleShown = true
                            } else {
                                // No prompt is allowed even after a rationale, so the user chose
                                // not to be asked again. The flag is persisted.
                                if (rationaleShown) {
                                    Storage.getInstance(context).setDontShowAgainPermissionChecked(true)
                                    PermissionUtils.showRationale(context,
                                        PermissionUtils.getLocationBackgroundPermission()
                                    )
                                    haveToAskPermissionsOnResume = true
                                } else {
                                    // Reached right after foreground location is granted, when
                                    // background has not been asked yet. This issues the
                                    // background request.
                                    callPermissions()
                                }
                            }
                        }
                    }
                } else {
                    // Before Q there is no separate background permission, so foreground alone is
                    // enough.
                    val settings =
                        RegistrationManager_.getInstance_(context).settingsData
                    val requireFootprint = settings?.data != null && settings.data!!.requireLoginFootprint
                    if (requireFootprint) {
                        Utils.startLocationListenerService(context)
                    } else {
                        handlerListener.proceedToNextActivity()
                    }
                }
            } else {
                // The foreground denial follows the same rationale logic as the background branch.
                if (Storage.getInstance(context).dontShowAgainPermissionChecked) {
                    PermissionUtils.showRationale(context,
                        PermissionUtils.getLocationPermissions()
                    )
                    haveToAskPermissionsOnResume = true
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            context,
                            PermissionUtils.getLocationPermissions()[0]
                        )
                    ) {
                        PermissionUtils.showRationale(context,
                            PermissionUtils.getLocationPermissions()
                        )
                        rationaleShown = true
                    } else {
                        if (rationaleShown) {
                            Storage.getInstance(context).setDontShowAgainPermissionChecked(true)
                            PermissionUtils.showRationale(context,
                                PermissionUtils.getLocationPermissions()
                            )
                            haveToAskPermissionsOnResume = true
                        }
                    }
                }
            }
        }
    }
}
