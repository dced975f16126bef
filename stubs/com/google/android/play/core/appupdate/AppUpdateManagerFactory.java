// Stand-in for Play Core (com.google.android.play:core): makes the AppUpdateManager. There is no Play
// Store on this device, so asking for update information fails with an exception that says so
// (reported to failure listeners on the main thread), and no update flow can start.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new NoStoreUpdateManager();
    }

    private static final class NoStoreUpdateManager implements AppUpdateManager {
        @Override
        public Task<AppUpdateInfo> getAppUpdateInfo() {
            return new FailedTask<>(new IllegalStateException(
                    "The Play Store is not available on this device, so app updates cannot be checked."));
        }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType,
                                                Activity activity, int requestCode) {
            return false; // the flow runs in the Play Store, which is not here
        }
    }

    private static final class FailedTask<ResultT> extends Task<ResultT> {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Exception exception;

        FailedTask(Exception exception) {
            this.exception = exception;
        }

        @Override
        public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
            return this; // never succeeds
        }

        @Override
        public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
            main.post(() -> listener.onFailure(exception));
            return this;
        }
    }
}
