/*
 * Drives the missed-call flow end to end under Robolectric: a phone-state broadcast with a
 * call-log entry leads the receiver to schedule a job, `Phone.runJob` runs that job, and the tests
 * read the outcome from the store's event log and from the shadow SMS manager. Each test builds
 * its own store, installs the provider stubs, grants permissions and puts a SIM in slot 0 before
 * its body runs. Two-way tests then replay carrier reports and inbound texts one after another,
 * waiting at each step for the event or text it produces. The tests read `events.first()` as the
 * latest entry.
 */
package com.cyvevo.app.platform

import android.Manifest
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.os.PersistableBundle
import android.provider.CallLog
import android.telephony.SmsManager
import com.cyvevo.app.Phone
import com.cyvevo.app.Phone.NUMBER
import com.cyvevo.app.Phone.SUBSCRIPTION
import com.cyvevo.app.conversationStatus
import com.cyvevo.app.core.ConversationPause
import com.cyvevo.app.core.MessageText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The background jobs, each started the way Android starts it: a broadcast or JobScheduler. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * JUnit 4 makes a new instance for each test, so each test starts with an empty store; this
     * initializer runs before `init`, in declaration order.
     */
    private val store = Phone.freshStore()

    init {
        Phone.installProviders()
        // The detection permissions and both SMS permissions are needed because the tests both
        // send and receive texts.
        Phone.grant(*PhoneAccess.detectionPermissions, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)
        Phone.simInSlot(0)
    }

    /**
     * This is a getter, so each read fetches the log again; the `until` lambdas depend on that to
     * see new entries.
     */
    private val events get() = Phone.events(store)

    /** A ring from the number, its call-log entry, then idle: the job the receiver scheduled. */
    private fun missedCall(number: String = NUMBER): JobInfo {
        Phone.phoneState("RINGING", number)
        // Logging the call only after the RINGING event keeps the ring, the log entry and IDLE in
        // the order a real call has.
        Phone.until { events.any { it.startsWith("Phone state RINGING") } }
        Phone.logCall(number, System.currentTimeMillis())
        Phone.phoneState("IDLE", number)
        Phone.until { "Queued missed-call confirmation" in events }
        // `single()` throws unless exactly one job is pending, which fails the test if the
        // receiver scheduled none or more than one.
        return Phone.app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
    }

    /** A job for a call logged now, as the receiver would schedule it, without its 10 s ring rule. */
    private fun callNow(number: String, type: Int = CallLog.Calls.MISSED_TYPE): PersistableBundle {
        // Ring and idle share one timestamp, so the job gets a zero-length ring.
        val now = System.currentTimeMillis()
        Phone.logCall(number, now, type)
        return PersistableBundle().apply {
            putLong("ring", now)
            putLong("idle", now)
            putString("key", store.fingerprint(number))
            // The generation is read when this runs, so callers configure the store first.
            putString("generation", store.config().generation)
        }
    }

    private fun liveTwoWay() = store.configure(
        enabled = true,
        live = true,
        followUp = true,
        allowlist = setOf(NUMBER),
        subscription = SUBSCRIPTION,
    )

    /** Plays the carrier's report that the last text went out. */
    private fun carrierSent(result: Int = Activity.RESULT_OK) {
        // This throws if nothing was sent yet, because `lastSentTextMessageParams` is then null.
        Phone.sms.lastSentTextMessageParams.sentIntent.send(Phone.app, result, Intent())
        // Either outcome ends the wait, since a result other than `RESULT_OK` can be passed in.
        Phone.until { events.any { it.startsWith("Message SENT") || it.startsWith("Message FAILED") } }
    }

    /**
     * This is null when nothing has been sent or after `clearLastSentTextMessageParams`.
     */
    private fun lastText() = Phone.sms.lastSentTextMessageParams?.text

    @Test
    fun detectsAMissedCallAndSchedulesItsConfirmation() {
        // Without `live = true` the store is in dry-run mode, which the next test relies on.
        store.configure(enabled = true, allowlist = setOf(NUMBER))
        val job = missedCall()
        assertEquals(MissedCallJob::class.java.name, job.service.className)
        assertEquals(store.fingerprint(NUMBER), job.extras.getString("key"))
        assertEquals(store.config().generation, job.extras.getString("generation"))
        assertTrue(job.extras.getLong("ring") <= job.extras.getLong("idle"))
    }

    @Test
    fun confirmsTheMissedCallAndSimulatesTheFirstTextInDryRun() {
        store.configure(enabled = true, allowlist = setOf(NUMBER))
        Phone.runJob(missedCall().extras)
        // Events mask the number down to its last two digits, as `***21` for `+61400000021` shows
        // below.
        assertTrue("Simulated ***78" in events)
        assertTrue(events.first().startsWith("Missed ***78, unknown caller: initial text simulated"))
        assertNull(lastText())
    }

    @Test
    fun sendsTheFirstTextThroughTheSelectedSimInLiveMode() {
        store.configure(enabled = true, live = true, allowlist = setOf(NUMBER), subscription = SUBSCRIPTION)
        Phone.runJob(callNow(NUMBER))
        assertEquals(NUMBER, Phone.sms.lastSentTextMessageParams.destinationAddress)
        assertEquals(MessageText.MISSED_CALL.body, lastText())
        assertTrue(events.first().startsWith("Missed ***78, unknown caller: initial text submitted"))
    }

    @Test
    fun skipsSavedContactsNumbersOutsideTheListAndAnsweredCalls() {
        val answered = "+61498765432"
        store.configure(enabled = true, allowlist = setOf(NUMBER, answered))
        // The contact is saved in a different format; the contacts stub compares numbers with
        // `PhoneNumberUtils.compare`, so it still matches `NUMBER`.
        Phone.saveContact("0412 345 678")
        Phone.runJob(callNow(NUMBER))
        assertEquals("Skipped: missed ***78, saved contact", events.first())
        Phone.runJob(callNow("+61400000021"))
        assertEquals("Skipped: missed ***21 outside test allowlist", events.first())
        // `answered` is on the allowlist, so the call type is the only reason left for skipping
        // it.
        Phone.runJob(callNow(answered, CallLog.Calls.INCOMING_TYPE))
        assertEquals("Skipped: call was not missed", events.first())
        assertTrue(events.none { it.startsWith("Simulated") })
    }

    @Test
    fun remindsOnceOnARepeatCallWhileTheInviteHasNoReply() {
        liveTwoWay()
        Phone.runJob(callNow(NUMBER))
        // With follow-up on, the first text is the invite rather than the plain missed-call text.
        assertEquals(MessageText.INVITE_REPLY.body, lastText())
        carrierSent()
        // Calls more than 2 s apart, so each job matches its own call-log entry.
        Thread.sleep(2_100)
        Phone.runJob(callNow(NUMBER))
        assertEquals(MessageText.REPEAT_MISSED_CALL.body, lastText())
        // Clearing the last text means that a null afterwards proves the third call sent nothing.
        Phone.sms.clearLastSentTextMessageParams()
        Thread.sleep(2_100)
        Phone.runJob(callNow(NUMBER))
        assertNull(lastText())
        assertEquals("Skipped: scripted conversation already open", events.first())
    }

    @Test
    fun recordsSendAndDeliveryReportsAndConfirmsTheInvite() {
        liveTwoWay()
        Phone.runJob(callNow(NUMBER))
        // `canReply` stays false until the carrier reports the invite as sent.
        assertEquals(false, store.testConversations().single().canReply)
        carrierSent()
        assertEquals(true, store.testConversations().single().canReply)
        // A delivery report from the carrier: a 3GPP SMS-STATUS-REPORT with status 0, complete.
        val pdu = "0006000B9116142143658762" + "62101201000000".repeat(2) + "00"
        // The hex string is split into two-character pairs and turned into bytes, then passed with
        // the "pdu" and "format" extras.
        Phone.sms.lastSentTextMessageParams.deliveryIntent.send(
            Phone.app,
            Activity.RESULT_OK,
            Intent().putExtra("pdu", pdu.chunked(2).map { it.toInt(16).toByte() }.toByteArray()).putExtra("format", "3gpp"),
        )
        Phone.until { events.any { it.startsWith("Message DELIVERED") } }
    }

    @Test
    fun answersScriptedRepliesAndPausesOnStop() {
        liveTwoWay()
        Phone.runJob(callNow(NUMBER))
        carrierSent()
        // Each reply must produce the next scripted text, and `carrierSent` marks that text as
        // sent before the next reply.
        for ((reply, answer) in listOf(
            "YES" to MessageText.VEHICLE_QUESTION,
            "CAR Corolla" to MessageText.CALLBACK_QUESTION,
            "TIME Friday 3pm" to MessageText.HANDOFF_ACKNOWLEDGEMENT,
        )) {
            // A reply is taken only from a later second than the text it answers.
            Thread.sleep(1_050 - System.currentTimeMillis() % 1_000)
            Phone.text(reply)
            Phone.until { lastText() == answer.body }
            carrierSent()
        }
        // For example, at 12.400 s the sleep is 650 ms, which lands at 13.050 s, past the second
        // of the last text.
        Thread.sleep(1_050 - System.currentTimeMillis() % 1_000)
        Phone.text("STOP")
        Phone.until { store.testConversations().single().pause == ConversationPause.STOP }
        assertEquals(
            "Opted out with STOP. No automatic texts to this number.",
            conversationStatus(store.testConversations().single()),
        )
    }
}
