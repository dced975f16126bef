package com.mm.neopanicguard.neopg.video;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.core.content.ContextCompat;

import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse;
import com.mm.neopanicguard.neopg.util.L;

import org.androidannotations.api.BackgroundExecutor;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Records evidence video while an alert runs. init(true) records PROFILE_NUMBERS_OF_VIDEO clips of
 * PROFILE_LENGTH_OF_VIDEO seconds each, one after the other, with the front camera when the
 * profile says so (USE_FRONT_CAMERA), and sends each finished clip to the server (POST
 * file_upload/event/evidence, with the alert's event id). stopRecording ends the clip being
 * recorded early and sends it too. Clips are kept in the app's "evidence" folder, which the
 * evidence screen lists; the ones the server accepted are remembered.
 * <p>
 * No preview is shown: the camera draws into an off-screen texture. Without the camera
 * permission, or on a device without a camera, nothing is recorded. Without the microphone
 * permission the clips have no sound.
 * <p>
 * A single instance (CameraManager_) serves the app; its methods may be called from any thread.
 */
public class CameraManager {

    /** Not recording; init may start. */
    public static final int STATE_IDLE = 1001;
    public static final int STATE_RECORDING = 1002;
    /** Recording has ended and clips are still being sent. */
    public static final int STATE_UPLOADING = 1003;

    public static final String EVIDENCE_FOLDER = "evidence";
    private static final String PREFS_NAME = "evidence_uploads";
    private static final String KEY_UPLOADED = "uploaded";

    /** Told whenever the recording state changes, on the thread that changed it. */
    public interface Observer {
        void onRecordingStateChanged();
    }

    /** Set by CameraManager_: the application context and the server client. */
    protected Context context;
    protected ServerApiAction apiAction;

    private Observer observer;
    private volatile int recordingState = STATE_IDLE;
    private int pendingUploads = 0;
    private int clipsLeft = 0;

    private Camera camera;
    private MediaRecorder recorder;
    private SurfaceTexture previewTexture;
    private Surface previewSurface;
    private File currentClip;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clipEnd = this::onClipEnd;

    public Observer getObserver() {
        return observer;
    }

    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    public int getRecordingState() {
        return recordingState;
    }

    /**
     * Starts recording when enable is true and nothing is being recorded yet; enable false leaves
     * the camera alone.
     */
    public synchronized void init(boolean enable) {
        if (!enable || recordingState == STATE_RECORDING) {
            return;
        }
        clipsLeft = Math.max(1, Session.PROFILE_NUMBERS_OF_VIDEO);
        startClip();
    }

    /** Ends the current clip now, sends it, and records no further clips. */
    public synchronized void stopRecording() {
        clipsLeft = 0;
        handler.removeCallbacks(clipEnd);
        if (recordingState == STATE_RECORDING) {
            finishClip();
        }
        updateState();
    }

    /** Frees the recorder and the camera, so other apps can use the camera. */
    public synchronized void releaseCamera() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            try {
                camera.lock();
            } catch (RuntimeException ignored) {
                // Already locked, or never unlocked because recording did not start.
            }
            camera.release();
            camera = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }

    private void startClip() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            L.e("Evidence video: no camera permission");
            clipsLeft = 0;
            updateState();
            return;
        }
        int cameraId = findCamera(Session.USE_FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        if (cameraId < 0) {
            L.e("Evidence video: no camera");
            clipsLeft = 0;
            updateState();
            return;
        }
        boolean withSound = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        File folder = getEvidenceFolder();
        currentClip = new File(folder, "evidence_" + System.currentTimeMillis() + ".mp4");
        try {
            camera = Camera.open(cameraId);
            previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
            camera.unlock();

            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            if (withSound) {
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (withSound) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setVideoSize(640, 480);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(1_000_000);
            recorder.setOutputFile(currentClip.getAbsolutePath());
            previewSurface = new Surface(previewTexture);
            recorder.setPreviewDisplay(previewSurface);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            L.e("Evidence video could not start", e);
            releaseCamera();
            currentClip.delete();
            currentClip = null;
            clipsLeft = 0;
            updateState();
            return;
        }
        recordingState = STATE_RECORDING;
        notifyObserver();
        handler.postDelayed(clipEnd, Math.max(1, Session.PROFILE_LENGTH_OF_VIDEO) * 1000L);
    }

    private synchronized void onClipEnd() {
        if (recordingState != STATE_RECORDING) {
            return;
        }
        finishClip();
        clipsLeft--;
        if (clipsLeft > 0) {
            startClip();
        } else {
            updateState();
        }
    }

    /** Stops the recorder, frees the camera and sends the clip. */
    private void finishClip() {
        File clip = currentClip;
        currentClip = null;
        boolean complete = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped right after starting: the clip holds no frame.
            complete = false;
        }
        releaseCamera();
        recordingState = STATE_IDLE;
        if (clip != null) {
            if (complete && clip.length() > 0) {
                upload(clip);
            } else {
                clip.delete();
            }
        }
    }

    /** Sends a clip to the server in the background; a clip the server accepts is remembered. */
    public synchronized void upload(final File clip) {
        pendingUploads++;
        updateState();
        final String eventId = Session.EVENT_ID;
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                boolean sent = false;
                try {
                    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
                    form.add("file", new FileSystemResource(clip));
                    if (eventId != null) {
                        form.add("event_id", eventId);
                    }
                    DefaultJsonResponse response = apiAction.uploadVideoFile(form);
                    sent = response != null && response.isSuccess();
                } catch (Exception e) {
                    L.e("Evidence video upload failed", e);
                }
                synchronized (CameraManager.this) {
                    if (sent) {
                        markUploaded(clip);
                    }
                    pendingUploads--;
                    updateState();
                }
            }
        });
    }

    /** The recorded clips, newest first. */
    public List<File> getEvidenceFiles() {
        File[] files = getEvidenceFolder().listFiles();
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        Collections.sort(list, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return list;
    }

    public boolean isUploaded(File clip) {
        return uploadPrefs().getStringSet(KEY_UPLOADED, Collections.emptySet()).contains(clip.getName());
    }

    private void markUploaded(File clip) {
        Set<String> uploaded = new HashSet<>(uploadPrefs().getStringSet(KEY_UPLOADED, Collections.emptySet()));
        uploaded.add(clip.getName());
        uploadPrefs().edit().putStringSet(KEY_UPLOADED, uploaded).apply();
    }

    private SharedPreferences uploadPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private File getEvidenceFolder() {
        File folder = new File(context.getFilesDir(), EVIDENCE_FOLDER);
        folder.mkdirs();
        return folder;
    }

    private static int findCamera(int facing) {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        int any = -1;
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
            if (any < 0) {
                any = id;
            }
        }
        return any;
    }

    private void updateState() {
        int state = recordingState == STATE_RECORDING ? STATE_RECORDING
                : pendingUploads > 0 ? STATE_UPLOADING : STATE_IDLE;
        if (state != recordingState) {
            recordingState = state;
            notifyObserver();
        }
    }

    private void notifyObserver() {
        Observer current = observer;
        if (current != null) {
            current.onRecordingStateChanged();
        }
    }
}
