// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): the install's messaging
// token, the same one FirebaseMessaging.getToken() gives, in a completed task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseInstanceId {

    private FirebaseInstanceId() {
    }

    /** The instance ID of the default FirebaseApp, which must have been initialised. */
    public static FirebaseInstanceId getInstance() {
        FirebaseApp.getInstance();
        return new FirebaseInstanceId();
    }

    public Task<InstanceIdResult> getInstanceId() {
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        if (!token.isSuccessful()) {
            return Tasks.forException(token.getException());
        }
        String value = token.getResult();
        return Tasks.forResult(() -> value);
    }
}
