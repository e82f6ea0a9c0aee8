/*
 * Handles incoming SMS broadcasts and may answer a single-part text from an allowlisted, unknown
 * sender with a scripted reply. onReceive passes the work to a one-thread executor through
 * goAsync. process then re-checks config, timing, permissions and subscription under
 * DispatchGate.lock, asks the store to claim a reply, and sends it through AndroidSmsSender. The
 * result is recorded against the reply's attempt id.
 */
package com.cyvevo.app.platform

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SubscriptionManager

import com.cyvevo.app.core.AuMobile
import com.cyvevo.app.core.ContactStatus
import com.cyvevo.app.core.MessageRequest

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class BuyerReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // Enforce the 10-second budget from the moment of receipt. A single
        // worker with a bounded queue drops excess broadcasts instead of
        // piling them up.
        val receivedAt = System.currentTimeMillis()
        // Each path must call finish exactly once: the worker does so in finally, and the
        // rejection branch below does so directly.
        val pending = goAsync()
        try {
            executor.execute {
                try { process(context, intent, receivedAt) } catch (_: RuntimeException) {
                    // Failures while handling a reply must not crash the process.
                } finally { pending.finish() }
            }
        } catch (_: RejectedExecutionException) {
            pending.finish()
        }
    }

    private fun process(context: Context, intent: Intent, receivedAt: Long): Unit = synchronized(DispatchGate.lock) {
        val store = LocalStore.get(context)
        val config = store.config()
        val now = System.currentTimeMillis()
        // Work that waited too long is dropped. A message received at 0 and processed at 12_000 ms
        // gives a gap of 12_000, which is outside 0..10_000. A negative gap from a clock change is
        // dropped as well.
        if (!config.enabled || !config.live || !config.followUp || now - receivedAt !in 0..10_000 ||
            !PhoneAccess.ready(context, live = true) || !PhoneAccess.granted(context, Manifest.permission.RECEIVE_SMS)
        ) return
        val subscription = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        if (subscription == SubscriptionManager.INVALID_SUBSCRIPTION_ID || subscription != config.subscription ||
            PhoneAccess.subscriptions(context).none { it.first == subscription }
        ) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        val first = messages.firstOrNull() ?: return
        val sender = AuMobile.normalize(first.originatingAddress)
        if (sender == null || sender !in config.allowlist) return
        // Every part of a multipart message must normalize to the same sender; otherwise nothing
        // is sent.
        if (messages.any { AuMobile.normalize(it?.originatingAddress) != sender }) return
        val reply = store.claimConversationReply(
            numberKey = store.fingerprint(sender),
            config = config,
            messageAt = first.timestampMillis,
            receivedAt = receivedAt,
            now = now,
        ) {
            // The body is offered only for a single-part message from an unknown caller, and a
            // null claim result ends handling.
            if (messages.size == 1 && PhoneAccess.contact(context, sender) == ContactStatus.UNKNOWN_CALLER) first.messageBody else null
        } ?: return
        val result = AndroidSmsSender(context).send(
            MessageRequest(reply.attemptId, sender, subscription, reply.text),
        )
        store.outcome(reply.attemptId, result.name)
        store.event("Scripted test reply ${result.name.lowercase()} for ${AuMobile.mask(sender)}")
    }

    companion object {
        /**
         * One worker and a queue of four hold at most five tasks at once. The default abort policy
         * throws RejectedExecutionException for the next task.
         */
        private val executor = ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(4),
        )
    }
}
