/*
 * Listens for the system SMS-received broadcast and looks for a verification code in messages from
 * senders starting with "Kev". It rebroadcasts that code inside the app under SMS_CODE_ACTION,
 * with the extra "code". Any exception while parsing is swallowed, so a malformed message produces
 * no broadcast and stops processing of the remaining PDUs.
 */
package com.mm.neopanicguard.neopg.registrationv2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class SmsReadBroadcastReceiver : BroadcastReceiver() {
    companion object {
        @JvmStatic
        val SMS_CODE_ACTION = "sms_code_action"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent!!.action.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            val bundle = intent.extras
            if (bundle != null) {
                // get sms objects
                try {
                    // The standard SMS-received extras carry raw PDUs under "pdus". If they are
                    // absent, the cast below throws and the catch swallows it.
                    val pdus = bundle["pdus"]
                    pdus as Array<*>
                    val msgs = arrayOfNulls<SmsMessage>(pdus.size)
                    for (i in pdus.indices) {
                        msgs[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray)
                        val smsMessage = msgs[i] ?: continue
                        val sender = smsMessage.originatingAddress!!
                        val messageBody = smsMessage.messageBody!!
                        // The sender match is case-sensitive and checks only the prefix.
                        if (sender.startsWith("Kev", ignoreCase = false)) {
                            val searchValue = "verification code is:"
                            // The phrase may appear anywhere in the body, including at its start.
                            if (messageBody.indexOf(searchValue) >= 0) {
                                // Takes the last five characters, the length of "12345", as the
                                // code. For example, a body ending "verification code is: 48213"
                                // yields "48213".
                                val code = messageBody.substring(messageBody.length - "12345".length)
                                val intent = Intent(SMS_CODE_ACTION)
                                intent.putExtra("code", code)
                                // A local broadcast reaches only receivers registered in this app
                                // process.
                                LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
                            }
                        }
                    }
                } catch (ignore: Exception) {
                }
            }
        }
    }

}
