/*
 * Sends one SMS for a MessageRequest and reports a SendState instead of throwing. Cheap config and
 * allowlist tests run first, then platform lookups, and any failed check returns FAILED before
 * SmsManager is touched. Sent and delivery results arrive later as broadcasts to
 * SmsResultReceiver, tagged with the request's attempt id through callback. The whole send runs
 * under DispatchGate.lock, which BuyerReplyReceiver also holds.
 */
package com.cyvevo.app.platform

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager

import com.cyvevo.app.core.ContactStatus
import com.cyvevo.app.core.MessageRequest
import com.cyvevo.app.core.MessageSender
import com.cyvevo.app.core.MessageText
import com.cyvevo.app.core.SendState

class AndroidSmsSender(private val context: Context) : MessageSender {
    /**
     * Java monitors are reentrant, so BuyerReplyReceiver can call this while already holding the
     * lock without deadlocking.
     */
    override fun send(request: MessageRequest): SendState = synchronized(DispatchGate.lock) {
        val store = LocalStore.get(context)
        val config = store.config()
        // The missed-call message is the base case; a request carrying any other text counts as a
        // reply and must pass the extra check further down.
        val reply = request.text != MessageText.MISSED_CALL
        if (
            Thread.currentThread().isInterrupted ||
            !config.enabled ||
            !config.live ||
            !PhoneAccess.ready(context, live = true) ||
            request.number !in config.allowlist ||
            config.subscription != request.subscription
        ) return SendState.FAILED
        if (PhoneAccess.subscriptions(context).none { it.first == request.subscription }) return SendState.FAILED
        if (PhoneAccess.contact(context, request.number) != ContactStatus.UNKNOWN_CALLER) return SendState.FAILED
        if (!PhoneAccess.safeDestination(context, request.number)) return SendState.FAILED
        val buyer = store.fingerprint(request.number)
        if (store.automationPaused(buyer)) return SendState.FAILED
        // Any text other than the missed-call message needs the follow-up
        // opt-in and current RECEIVE_SMS permission.
        if (reply && (!config.followUp || !PhoneAccess.granted(context, Manifest.permission.RECEIVE_SMS))) return SendState.FAILED
        return try {
            val smsManager = if (Build.VERSION.SDK_INT >= 31) {
                context.getSystemService(SmsManager::class.java).createForSubscriptionId(request.subscription)
            } else {
                legacyManager(request.subscription)
            }
            // Checked again after the manager lookup, so an interrupt that arrives during that
            // lookup still prevents submission.
            if (Thread.currentThread().isInterrupted) return SendState.FAILED
            smsManager.sendTextMessage(
                request.number,
                null,
                request.text.body,
                callback(request.attempt, "SENT"),
                callback(request.attempt, "DELIVERY"),
            )
            // SUBMITTED only means the platform accepted the request; the real sent and delivery
            // outcomes come back through the two PendingIntents.
            SendState.SUBMITTED
        } catch (_: SecurityException) {
            // Denied by the platform: nothing was sent.
            SendState.FAILED
        } catch (_: RuntimeException) {
            // The message may or may not have been submitted.
            SendState.UNCERTAIN
        }
    }

    @Suppress("DEPRECATION")
    private fun legacyManager(subscription: Int): SmsManager =
        SmsManager.getSmsManagerForSubscriptionId(subscription)

    private fun callback(attempt: String, kind: String): android.app.PendingIntent {
        // The data URI makes each attempt's intent distinct.
        val intent = Intent(context, SmsResultReceiver::class.java)
            .setAction("com.cyvevo.app.$kind")
            .setData(android.net.Uri.parse("cyvevo://sms/$attempt/$kind"))
            .putExtra("attempt", attempt)
        return android.app.PendingIntent.getBroadcast(
            context,
            0,
            intent,
            (if (kind == "DELIVERY" && Build.VERSION.SDK_INT >= 31) android.app.PendingIntent.FLAG_MUTABLE
            else if (kind == "DELIVERY") 0
            else android.app.PendingIntent.FLAG_IMMUTABLE) or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
