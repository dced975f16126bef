/*
 * Asks Play services to start SMS Retriever, whose result broadcast SMSBroadcastReceiver handles;
 * success and failure here are only printed.
 */
package com.mm.neopanicguard.neopg.registrationv2.sms

import android.content.Context

import com.google.android.gms.auth.api.phone.SmsRetriever

object SmsHandler {

    fun start(context: Context) {
        val client = SmsRetriever.getClient(context)
        val task = client.startSmsRetriever()

        task.addOnSuccessListener {
            print(it)
        }

        task.addOnFailureListener {
            print(it)
        }
    }
}
