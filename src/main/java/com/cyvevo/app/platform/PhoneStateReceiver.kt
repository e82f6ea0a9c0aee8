/*
 * Turns phone-state broadcasts into delayed background jobs that confirm a missed call. The
 * receiver returns at once and passes the work to one shared single-thread executor. That executor
 * checks config and permission, asks the store to turn the state change into an observation, and
 * schedules a MissedCallJob carrying that observation. The pending broadcast result is finished in
 * a finally block, or right away when the state extra is missing.
 */
package com.cyvevo.app.platform

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import android.telephony.TelephonyManager
import com.cyvevo.app.core.Observation
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PhoneStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        // goAsync keeps the broadcast open after onReceive returns, so each later path must call
        // finish.
        val pendingResult = goAsync()
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: run {
            pendingResult.finish()
            return
        }
        val incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        // The time is captured before queuing, so any wait in the executor does not shift it.
        val receivedAt = System.currentTimeMillis()
        receiverExecutor.execute {
            try {
                val store = LocalStore.get(context)
                if (!store.config().enabled) return@execute
                if (!PhoneAccess.ready(context, false)) {
                    store.event("Skipped: detection permission missing")
                    return@execute
                }
                // A null transition ends the work without scheduling anything.
                val observation: Observation = store.transition(state, incomingNumber, receivedAt) ?: return@execute
                val scheduler = context.getSystemService(JobScheduler::class.java)
                // Counts all of this app's pending jobs, not only missed-call ones. At 5 or more,
                // the event is dropped.
                if (scheduler.allPendingJobs.size >= 5) {
                    store.event("Skipped: background queue full")
                    return@execute
                }
                val extras = PersistableBundle().apply {
                    putLong("ring", observation.ringAt)
                    putLong("idle", observation.idleAt)
                    putString("key", observation.numberKey)
                    putString("generation", observation.generation)
                }
                // The job id comes from the store, and the job runs no sooner than 1.5 s after
                // scheduling.
                val job = JobInfo.Builder(
                    store.nextJobId(),
                    ComponentName(context, MissedCallJob::class.java)
                )
                    .setMinimumLatency(1_500L)
                    .setExtras(extras)
                    .build()
                if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
                    store.event("Skipped: job scheduling failed")
                } else {
                    store.event("Queued missed-call confirmation")
                }
            } catch (_: RuntimeException) {
                // runCatching keeps a failure while logging from escaping before finish runs.
                runCatching { LocalStore.get(context).event("Skipped: phone event processing failed") }
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        /**
         * With one thread, events from this receiver reach the store one at a time, in arrival
         * order.
         */
        private val receiverExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
