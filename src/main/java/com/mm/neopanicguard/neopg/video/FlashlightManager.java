package com.mm.neopanicguard.neopg.video;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.os.Looper;

import com.mm.neopanicguard.neopg.util.L;

/**
 * Flashes the camera torch while the alarm sounds, to draw attention. init() finds a camera with
 * a flash; turnFlashingOn() then switches the torch on and off every FLASH_INTERVAL_MS until
 * turnFlashingOff(). On a device without a flash nothing happens. A single instance
 * (FlashlightManager_) serves the app.
 */
public class FlashlightManager {

    static final long FLASH_INTERVAL_MS = 300;

    /** Set by FlashlightManager_. */
    protected Context context;

    private android.hardware.camera2.CameraManager cameraManager;
    private String torchCameraId;
    private boolean flashing = false;
    private boolean torchOn = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable toggle = new Runnable() {
        @Override
        public void run() {
            if (!flashing) {
                return;
            }
            setTorch(!torchOn);
            handler.postDelayed(this, FLASH_INTERVAL_MS);
        }
    };

    /** Looks for the camera with a flash; it is looked for once. */
    public synchronized void init() {
        if (cameraManager != null) {
            return;
        }
        cameraManager = (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return;
        }
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Boolean hasFlash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (hasFlash != null && hasFlash) {
                    torchCameraId = id;
                    break;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            L.e("Flashlight: no camera", e);
        }
    }

    public synchronized void turnFlashingOn() {
        if (torchCameraId == null || flashing) {
            return;
        }
        flashing = true;
        handler.post(toggle);
    }

    public synchronized void turnFlashingOff() {
        flashing = false;
        handler.removeCallbacks(toggle);
        if (torchOn) {
            setTorch(false);
        }
    }

    public boolean isFlashing() {
        return flashing;
    }

    private void setTorch(boolean on) {
        try {
            cameraManager.setTorchMode(torchCameraId, on);
            torchOn = on;
        } catch (CameraAccessException | RuntimeException e) {
            // The camera is in use (evidence video) or gone; try again on the next toggle.
            L.e("Flashlight: torch unavailable", e);
        }
    }
}
