/*
 * Builds the lists of Android runtime permissions the app needs, checks which are missing, and
 * asks for them. getAllPermissions joins a base set of notification and Bluetooth permissions,
 * chosen by SDK level, with microphone and camera when the registration settings do not hide alert
 * videos. The check methods write each missing permission into one static list, which
 * getListPermissionsNeeded returns, so that list only reflects the most recent check. Every
 * request uses code MULTIPLE_PERMISSIONS. Once the stored "don't show again" flag is set, the
 * request paths open this app's system settings page instead of the system prompt.
 */
package com.mm.neopanicguard.neopg.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.RemoteConfig_;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class PermissionUtils {
	/**
	 * Request code passed to every requestPermissions call here, so the activity's
	 * onRequestPermissionsResult must match on 10 to pick up these results.
	 */
	public static final int MULTIPLE_PERMISSIONS = 10;
	/**
	 * Shared by both check methods and replaced by a new list on each call; it stays null until
	 * one of them has run.
	 */
	private static List<String> listPermissionsNeeded;

	private PermissionUtils() {
		super();
	}

	/**
	 * Order is notification (API 33+), scan and connect (API 31+), then the legacy BLUETOOTH and
	 * BLUETOOTH_ADMIN, which are always added. For example, API 33 gives five entries, API 31
	 * gives four and API 30 gives two.
	 */
	private static String[] getBasePermissions() {
		ArrayList<String> permissionsList = new ArrayList<>();

		// From TIRAMISU upward, so a device on S or S_V2 gets no notification permission here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissionsList.add(Manifest.permission.POST_NOTIFICATIONS);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
			permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
		}
		permissionsList.add(Manifest.permission.BLUETOOTH);
		permissionsList.add(Manifest.permission.BLUETOOTH_ADMIN);

		return permissionsList.toArray(new String[0]);
	}

	public static String[] getLocationPermissions(){
		return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
	}

	public static String[] getLocationBackgroundPermission(){
		return new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
	}

	/**
	 * Empty strings mark "not needed", and the array is sized to the base count plus zero or two.
	 * For example, on API 33 with alert videos shown, the result is the five base entries, then
	 * RECORD_AUDIO, then CAMERA, for seven in all.
	 */
	public static String[] getAllPermissions() {
		String[] result;
		String audioPermission = "";
		String cameraPermission = "";
		int additionalPermissions = 0;
		// A null settings object leaves camera and audio out. When settings exist, getData() is
		// dereferenced without a null check.
		if (RegistrationManager_.getInstance_(Session.context).getSettingsData() != null && !RegistrationManager_.getInstance_(Session.context).getSettingsData().getData().getHideAlertVideos()) {
			cameraPermission = android.Manifest.permission.CAMERA;
			audioPermission = android.Manifest.permission.RECORD_AUDIO;
			additionalPermissions = 2;
		}
		// getBasePermissions is called twice, but it depends only on the SDK version, so the size
		// and the copied entries always agree.
		result = new String[getBasePermissions().length + additionalPermissions];
		int index = 0;
		for (String permission : getBasePermissions()) {
			result[index] = permission;
			index++;
		}
		if (!audioPermission.isEmpty()) {
			result[index] = audioPermission;
			index++;
		}
		// Camera fills the last slot, so index is not advanced after it.
		if (!cameraPermission.isEmpty()) {
			result[index] = cameraPermission;
		}
		return result;
	}
	public static void callPermissions(Activity activity) {
		ActivityCompat.requestPermissions(activity, getAllPermissions(), MULTIPLE_PERMISSIONS);
	}

	/**
	 * Returns true only when every entry from getAllPermissions is granted, and leaves the denied
	 * ones in listPermissionsNeeded for the caller to inspect.
	 */
	public static boolean isAllPermissionGranted(Activity activity) {
		listPermissionsNeeded = new ArrayList<>();
		for (String p : getAllPermissions()) {
			int result = ContextCompat.checkSelfPermission(activity, p);
			if (result != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(p);
			}
		}
		return listPermissionsNeeded.size() == 0;
	}

	public static List<String> getListPermissionsNeeded() {
		return listPermissionsNeeded;
	}

	/**
	 * Shows the system request for the given permissions unless the user has set the stored "don't
	 * show again" flag. In that case it opens this app's details page in system Settings, where
	 * permissions must be granted by hand.
	 */
	public static void callPermissions(Activity activity, String[] permissions) {
		int messageResourceId;
		if (ArrayUtils.indexOf(permissions, Manifest.permission.ACCESS_FINE_LOCATION) >= 0) {
			messageResourceId = R.string.location_will_be_tracked;
		} else if (RemoteConfig_.getInstance_(activity).hasFeature("ec")) {
			messageResourceId = R.string.you_have_to_accept_all_the_permissions;
		} else {
			messageResourceId = 0;
		}

		if (messageResourceId > 0) {
			if (!Storage.getInstance(activity).getDontShowAgainPermissionChecked()) {
				ActivityCompat.requestPermissions(activity, permissions, MULTIPLE_PERMISSIONS);
			} else {
				// A "package" URI carrying this app's package name makes the settings intent land
				// on this app's own details screen.
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
				intent.setData(uri);
				activity.startActivity(intent);
			}
		} else {
			if (!Storage.getInstance(activity).getDontShowAgainPermissionChecked()) {
				ActivityCompat.requestPermissions(activity, permissions, MULTIPLE_PERMISSIONS);
			} else {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
				intent.setData(uri);
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Explains why location is needed in a dialog with a single OK button. OK makes the same
	 * choice as callPermissions: the system prompt, or the settings page when "don't show again"
	 * is stored.
	 */
	public static void showRationale(final Activity activity, final String[] permissions) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setIcon(android.R.drawable.stat_notify_error)
		.setMessage(R.string.locations_permisssions_prompt)
        	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!Storage.getInstance(activity).getDontShowAgainPermissionChecked()) {
					ActivityCompat.requestPermissions(activity, permissions, MULTIPLE_PERMISSIONS);
				} else {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
					intent.setData(uri);
					activity.startActivity(intent);
				}
			}
        }).create();
		// Both cancel paths are turned off so the dialog can only be left through OK, which
		// guarantees the request or settings step runs.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
	
	/**
	 * Same check as isAllPermissionGranted but over the caller's array; an empty array returns
	 * true and leaves an empty needed list.
	 */
	public static boolean isPermissionsGranted(Activity activity, String[] permissions) {
		listPermissionsNeeded = new ArrayList<>();
		for (String permission : permissions) {
			int result = ContextCompat.checkSelfPermission(activity, permission);
			if (result != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(permission);
			}
		}
		return listPermissionsNeeded.size() == 0;
	}

	/**
	 * Picks a message for the permission; only microphone and camera also get a title. Any
	 * permission not listed gets an empty message. The dialog cannot be cancelled, so the callback
	 * on OK is the only way out.
	 */
	public static void presentPromptForThePermission(final Context context, String permission, DialogInterface.OnClickListener callback) {
		String message;
		String title = null;
		switch (permission) {
			case Manifest.permission.ACCESS_FINE_LOCATION:
			case Manifest.permission.ACCESS_COARSE_LOCATION:
				message = context.getString(R.string.permission_prompt_location);
				break;
			case Manifest.permission.POST_NOTIFICATIONS:
				message = context.getString(R.string.permission_prompt_notifications);
				break;
			case Manifest.permission.RECORD_AUDIO:
				message = context.getString(R.string.permission_prompt_audio);
				// The title template's "{brandname}" placeholder is replaced with the app_name
				// string resource.
				title = context.getString(R.string.permission_title_microphone).replace("{brandname}", context.getResources().getString(R.string.app_name));
				break;
			case Manifest.permission.CAMERA:
				message = context.getString(R.string.camera_permissions_prompt);
				title = context.getString(R.string.permission_title_camera).replace("{brandname}", context.getResources().getString(R.string.app_name));
				break;
			case Manifest.permission.BLUETOOTH_ADMIN:
			case Manifest.permission.BLUETOOTH:
			case Manifest.permission.BLUETOOTH_SCAN:
			case Manifest.permission.BLUETOOTH_CONNECT:
				message = context.getString(R.string.permission_prompt_bluetooth);
				break;
            case Manifest.permission.READ_CONTACTS:
                message = context.getString(R.string.permission_prompt_contacts);
                break;
			default:
				message = "";
				break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.ok, callback)
				.setCancelable(false);

		if (title != null) {
			builder.setTitle(title);
		}

		builder.create().show();
	}
}
