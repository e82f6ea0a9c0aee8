/*
 * Records the result of an SMS send attempt in the store, keyed by the attempt id in the intent. A
 * send broadcast maps the result code to SENT, or to FAILED with the code. A delivery broadcast
 * counts as DELIVERED only when its status-report PDU parses and reports completion.
 */
package com.cyvevo.app.platform

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage

class SmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val attemptId = intent.getStringExtra("attempt") ?: return
        val result = when (intent.action) {
            "com.cyvevo.app.SENT" -> if (resultCode == Activity.RESULT_OK) "SENT" else "FAILED (SMS result $resultCode)"
            "com.cyvevo.app.DELIVERY" -> {
                // Any exception gives false, so a malformed PDU ends as DELIVERY_UNCONFIRMED.
                val delivered = runCatching {
                    val bytes = intent.getByteArrayExtra("pdu") ?: return@runCatching false
                    val format = intent.getStringExtra("format") ?: return@runCatching false
                    val message = SmsMessage.createFromPdu(bytes, format)
                    resultCode == Activity.RESULT_OK &&
                        message != null &&
                        message.isStatusReportMessage &&
                        message.status == Telephony.Sms.STATUS_COMPLETE
                }.getOrDefault(false)
                if (delivered) "DELIVERED" else "DELIVERY_UNCONFIRMED"
            }
            else -> return
        }
        LocalStore.get(context).outcome(attemptId, result)
    }
}
