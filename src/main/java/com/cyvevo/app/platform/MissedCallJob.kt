/*
 * Runs a scheduled background check that waits for a just-ended call to appear in the call log,
 * then hands the matching entry to LeadProcessor and records each outcome as a LocalStore event.
 * onStartJob wraps confirm in a cancellable task on a two-thread pool, keyed by job id so
 * onStopJob can interrupt it. confirm polls the call log up to five times and abandons the check
 * when settings, permissions or age no longer allow it. dispatch is the sending step: under
 * DispatchGate.lock it repeats the match, claims the message id in the store, picks the reply text
 * and submits it through a real or dry-run sender.
 */
package com.cyvevo.app.platform

import android.Manifest
import android.app.job.JobParameters
import android.app.job.JobService
import com.cyvevo.app.core.ACTIVE_CONVERSATION_REASON
import com.cyvevo.app.core.AuMobile
import com.cyvevo.app.core.CallMatcher
import com.cyvevo.app.core.CallRecord
import com.cyvevo.app.core.DryRunMessageSender
import com.cyvevo.app.core.LeadProcessor
import com.cyvevo.app.core.MAX_AGE_MS
import com.cyvevo.app.core.Match
import com.cyvevo.app.core.MessageRequest
import com.cyvevo.app.core.MessageSender
import com.cyvevo.app.core.MessageText
import com.cyvevo.app.core.Observation
import com.cyvevo.app.core.SendState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask

/**
 * Confirms a missed call against the call log on a background thread and dispatches the reply text.
 */
class MissedCallJob : JobService() {
    /**
     * Two threads let two job runs overlap; dispatch serialises their sending through the shared
     * lock.
     */
    private val executor = Executors.newFixedThreadPool(2)
    /**
     * Tasks stay here only while they run, so onStopJob can find and interrupt the right one.
     */
    private val tasks = ConcurrentHashMap<Int, FutureTask<Unit>>()

    override fun onStartJob(params: JobParameters): Boolean {
        val task = FutureTask<Unit> {
            // An interrupt, such as one from onStopJob, stops the task and is re-flagged on the
            // thread; any other runtime failure is logged once, and the event call is guarded so a
            // failing store cannot throw from here.
            try { confirm(params) } catch (_: InterruptedException) { Thread.currentThread().interrupt() } catch (_: RuntimeException) {
                runCatching { LocalStore[this].event("Skipped: background check failed; no retry") }
            } finally { tasks.remove(params.jobId); jobFinished(params, false) }
        }
        // Registered before execution so a stop that arrives right away can still cancel it.
        tasks[params.jobId] = task
        executor.execute(task)
        // True tells the system the work continues on another thread until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // cancel(true) interrupts the sleeping or querying thread; returning false asks for no
        // reschedule.
        tasks.remove(params.jobId)?.cancel(true)
        return false
    }

    override fun onDestroy() { executor.shutdownNow(); super.onDestroy() }

    private fun confirm(params: JobParameters) {
        val extras = params.extras
        val observation = Observation(
            extras.getLong("ring"),
            extras.getLong("idle"),
            extras.getString("key").orEmpty(),
            extras.getString("generation").orEmpty(),
        )
        val store = LocalStore[this]
        // Measures how late the job started relative to the idle timestamp it was given.
        store.event("Background check latency ${System.currentTimeMillis() - observation.idleAt} ms after IDLE")
        repeat(5) { attempt ->
            // Waits 0, 1, 2, 4 and 8 seconds between call-log lookups.
            if (0 < attempt) Thread.sleep(1000L shl (attempt - 1))
            val settings = store.config()
            val now = System.currentTimeMillis()
            // Gives up once the call has been idle for more than two minutes.
            if (Thread.currentThread().isInterrupted || !settings.enabled || settings.generation != observation.generation ||
                !PhoneAccess.ready(this, settings.live) || now < observation.idleAt || now - observation.idleAt > MAX_AGE_MS
            ) {
                store.event("Skipped: disabled, expired, cancelled, or permission missing")
                return
            }
            when (val match = CallMatcher.match(observation, PhoneAccess.calls(this, observation), store::fingerprint)) {
                // Pending falls through to the next attempt; after the fifth it reaches the final
                // skip event.
                Match.Pending -> Unit
                Match.Uncertain -> { store.event("Skipped: call-log lookup uncertain or ambiguous"); return }
                is Match.Found -> {
                    // LeadProcessor gets live config, readiness, contact lookup and dispatch as
                    // its send step; whatever string it returns is logged.
                    store.event(LeadProcessor({ store.config() }, { PhoneAccess.ready(this, it) }, { PhoneAccess.contact(this, it) }, ::dispatch)
                        .process(observation, match.call, now))
                    return
                }
            }
        }
        store.event("Skipped: no matching call-log entry after bounded checks")
    }

    /** Re-checks the call-log entry under the shared dispatch lock before sending. */
    fun dispatch(call: CallRecord, number: String, observation: Observation): String = synchronized(DispatchGate.lock) {
        val store = LocalStore[this]
        if (Thread.currentThread().isInterrupted) return "Skipped: job cancelled"
        val lookup = CallMatcher.match(observation, PhoneAccess.calls(this, observation), store::fingerprint)
        // The entry must still match and equal the one the first pass found, otherwise nothing is
        // sent.
        if (lookup !is Match.Found || lookup.call != call) return "Skipped: call-log entry changed or uncertain"
        LeadProcessor(
            { store.config() },
            { PhoneAccess.ready(this, it) },
            { PhoneAccess.contact(this, it) },
            { _, _, _ ->
                val settings = store.config()
                val caller = store.fingerprint(number)
                if (store.automationPaused(caller, observation.ringAt)) {
                    return@LeadProcessor "Skipped: automation paused for this caller or call"
                }
                if (!PhoneAccess.safeDestination(this, number)) {
                    return@LeadProcessor "Skipped: emergency or uncertain destination"
                }
                if (settings.live && PhoneAccess.subscriptions(this).none { it.first == settings.subscription }) {
                    return@LeadProcessor "Skipped: explicitly selected SMS SIM unavailable"
                }
                // The id joins call id and log time, for example id 42 at 5000 gives "42:5000",
                // and is the key used for claims and outcomes.
                val messageId = "${call.id}:${call.at}"
                val now = System.currentTimeMillis()
                val includeInviteKeyword = settings.live && settings.followUp &&
                    PhoneAccess.granted(this, Manifest.permission.RECEIVE_SMS)
                // A null result means the claim succeeded; any string is the reason the send is
                // blocked.
                val claimBlocker = if (Thread.currentThread().isInterrupted) "Skipped: job cancelled" else store.claim(
                    messageId,
                    caller,
                    now,
                    observation.ringAt,
                    settings,
                )
                // A fresh claim sends the invite or plain text; an active-conversation block may
                // still allow one repeat reminder; everything else sends nothing.
                val message = when {
                    claimBlocker == null -> if (includeInviteKeyword) MessageText.INVITE_REPLY else MessageText.MISSED_CALL
                    claimBlocker == ACTIVE_CONVERSATION_REASON && store.claimRepeatReminder(
                        messageId,
                        caller,
                        settings,
                        observation.ringAt,
                        now,
                        includeInviteKeyword,
                    ) -> MessageText.REPEAT_MISSED_CALL
                    else -> null
                }
                // Safe here because a null claimBlocker always yields a message, so a null message
                // implies a reason exists.
                if (message == null) return@LeadProcessor requireNotNull(claimBlocker)
                val sender: MessageSender = if (settings.live) AndroidSmsSender(this) else DryRunMessageSender { store.event(it) }
                val started = System.currentTimeMillis()
                val state = sender.send(MessageRequest(messageId, number, settings.subscription, message))
                store.outcome(messageId, state.name)
                // The invitation is stored only once the send was submitted, using the time taken
                // before sending.
                if (message == MessageText.INVITE_REPLY && state == SendState.SUBMITTED) {
                    store.recordInvitation(messageId, caller, settings, started)
                }
                val kind = if (message == MessageText.REPEAT_MISSED_CALL) "repeat-call reminder" else "initial text"
                "Missed ${AuMobile.mask(number)}, unknown caller: $kind ${state.name.lowercase()} at ${System.currentTimeMillis() - observation.idleAt} ms after IDLE"
            },
        ).process(observation, call, System.currentTimeMillis())
    }
}
