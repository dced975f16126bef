// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the service that
// receives messages and new tokens. It is started the way FCM starts it: an intent whose extras are
// the message (action com.google.android.c2dm.intent.RECEIVE, or none) becomes a RemoteMessage for
// onMessageReceived; action com.google.firebase.messaging.NEW_TOKEN with extra "token" goes to
// onNewToken. Each start is handled at once and then the start is stopped.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String EXTRA_TOKEN = "token";

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                String action = intent.getAction();
                if (ACTION_NEW_TOKEN.equals(action)) {
                    onNewToken(intent.getStringExtra(EXTRA_TOKEN));
                } else if (action == null || ACTION_RECEIVE.equals(action) || ACTION_MESSAGING_EVENT.equals(action)) {
                    String type = intent.getStringExtra("message_type");
                    if (type == null || "gcm".equals(type)) {
                        onMessageReceived(new RemoteMessage(intent.getExtras()));
                    }
                }
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
