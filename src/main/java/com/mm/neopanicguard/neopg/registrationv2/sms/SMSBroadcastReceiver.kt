/*
 * Receives the SMS Retriever result broadcast, pulls a verification code out of the message text
 * and passes it on within the app through LocalBroadcastManager. A code is sent on only when the
 * status is SUCCESS, the message is a String and it contains the search phrase; any other input is
 * dropped without notice. The forwarded intent carries SmsReadBroadcastReceiver.SMS_CODE_ACTION
 * and puts the code under the "code" extra.
 */
package com.mm.neopanicguard.neopg.registrationv2.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.mm.neopanicguard.neopg.registrationv2.SmsReadBroadcastReceiver

class SMSBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras
            val status = extras!![SmsRetriever.EXTRA_STATUS] as Status
            if (status.statusCode == CommonStatusCodes.SUCCESS) {
                val smsMessage = extras[SmsRetriever.EXTRA_SMS_MESSAGE]
                if (smsMessage is String) {
                    val searchPhrase = "verification code is: "
                    // Only the first occurrence counts; indexOf returns -1 when the phrase is
                    // absent, which skips forwarding.
                    val indexOfSearchPhrase = smsMessage.indexOf(searchPhrase)
                    if (indexOfSearchPhrase >= 0) {
                        // The code is the five characters following the phrase
                        val code = smsMessage.substring(indexOfSearchPhrase + searchPhrase.length,
                            indexOfSearchPhrase + searchPhrase.length + 5)
                        // For the message "Your verification code is: 48213 thanks", the "code"
                        // extra carries 48213.
                        val codeIntent = Intent(SmsReadBroadcastReceiver.SMS_CODE_ACTION).apply {
                            putExtra("code", code)
                        }
                        LocalBroadcastManager.getInstance(context!!).sendBroadcast(codeIntent)
                    }
                }

            }
        }
    }
}
