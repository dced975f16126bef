// Stand-in for Google Play services SMS Retriever (com.google.android.gms:play-services-auth-api-phone):
// startSmsRetriever waits up to five minutes for the next SMS the device receives (Android's
// SMS_RECEIVED broadcast) and sends the app SMS_RETRIEVED_ACTION with status SUCCESS and the message
// text, or with status TIMEOUT when none came. Unlike Play services it does not require the app's
// hash in the message.
package com.google.android.gms.auth.api.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {

    private static final long TIMEOUT_MILLIS = 5 * 60 * 1000L;

    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Hands back a task that has already succeeded, while the Play services task completes only
     * once the retriever has started and can fail.
     */
    public Task<Void> startSmsRetriever() {
        new Wait().start();
        return Tasks.forResult(null);
    }

    private final class Wait extends BroadcastReceiver implements Runnable {
        private final Handler main = new Handler(Looper.getMainLooper());
        private boolean done;

        void start() {
            // Waiting on SMS_RECEIVED needs the RECEIVE_SMS permission, which the Play services
            // SMS Retriever does not ask for.
            IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(this, filter, null, main, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(this, filter, null, main);
            }
            main.postDelayed(this, TIMEOUT_MILLIS);
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            StringBuilder text = new StringBuilder();
            SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (parts != null) {
                for (SmsMessage part : parts) {
                    if (part != null && part.getMessageBody() != null) {
                        text.append(part.getMessageBody());
                    }
                }
            }
            if (text.length() > 0) {
                finish(new Status(CommonStatusCodes.SUCCESS), text.toString());
            }
        }

        /** The timeout. */
        @Override
        public void run() {
            finish(new Status(CommonStatusCodes.TIMEOUT), null);
        }

        private void finish(Status status, String message) {
            if (done) {
                return;
            }
            done = true;
            main.removeCallbacks(this);
            context.unregisterReceiver(this);
            Intent result = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                    .setPackage(context.getPackageName())
                    .putExtra(SmsRetriever.EXTRA_STATUS, status);
            if (message != null) {
                result.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
            }
            context.sendBroadcast(result);
        }
    }
}
