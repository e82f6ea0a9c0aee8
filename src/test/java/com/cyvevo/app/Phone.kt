/*
 * Tests use these helpers in place of a real device. Permissions and SIMs are set on Robolectric
 * shadows, calls and contacts are written into stub providers, and calls and texts arrive as
 * broadcasts. NUMBER and SUBSCRIPTION are the helpers' defaults, so a test lines up caller,
 * allowlist and SIM without repeating them.
 */
package com.cyvevo.app

import android.app.Application
import android.app.job.JobParameters
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PersistableBundle
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.cyvevo.app.platform.LocalStore
import com.cyvevo.app.platform.MissedCallJob
import java.time.Instant
import java.time.ZoneOffset
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import stubs.CallLogProvider
import stubs.ContactsProvider

/** Plays the phone around the app in tests: grants, SIMs, system providers, calls and texts. */
object Phone {
    const val NUMBER = "+61412345678"
    const val SUBSCRIPTION = 7

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** A new store: the singleton would otherwise outlive the test that made it. */
    fun freshStore(): LocalStore {
        // Reflection reaches the private static field instance. The old store is closed before the
        // field is cleared, so LocalStore[app] cannot hand back the old one. If that field is
        // renamed, getDeclaredField throws NoSuchFieldException.
        val instance = LocalStore::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(null) as LocalStore?)?.close()
        instance.set(null, null)
        return LocalStore[app]
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Each context keeps its own SubscriptionManager: pass the one the app reads from. */
    fun simInSlot(slot: Int, context: Context = app) = shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
        SubscriptionInfoBuilder.newBuilder().setId(SUBSCRIPTION).setSimSlotIndex(slot).buildSubscriptionInfo(),
    )

    /**
     * logCall and saveContact write through these two authorities, so tests call this first.
     */
    fun installProviders() {
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    }

    /**
     * at is the call time in epoch milliseconds. Presentation is set to allowed so that the row
     * carries a visible number.
     */
    fun logCall(number: String, at: Long, type: Int = CallLog.Calls.MISSED_TYPE) {
        app.contentResolver.insert(
            CallLog.Calls.CONTENT_URI,
            ContentValues().apply {
                put(CallLog.Calls.DATE, at)
                put(CallLog.Calls.NUMBER, number)
                put(CallLog.Calls.TYPE, type)
                put(CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.PRESENTATION_ALLOWED)
            },
        )
    }

    fun saveContact(number: String) {
        app.contentResolver.insert(
            ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI,
            ContentValues().apply { put(ContactsContract.PhoneLookup.NUMBER, number) },
        )
    }

    /**
     * Pass null as number for a call with no number in the broadcast.
     */
    fun phoneState(state: String, number: String? = NUMBER) = app.sendBroadcast(
        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number),
    )

    /** An incoming SMS as the modem hands it on: a 3GPP SMS-DELIVER PDU in UCS-2. */
    fun text(body: String, from: String = NUMBER, at: Long = System.currentTimeMillis()) {
        val digits = from.removePrefix("+")
        // Pads an odd digit count with F and swaps each pair: 61412345678 becomes 61412345678F,
        // then 16 14 32 54 76 F8.
        val address = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2).joinToString("") { it.reversed() }
        val time = Instant.ofEpochMilli(at).atZone(ZoneOffset.UTC)
        // Seven two-digit fields in UTC, each zero-padded and then reversed, so minute 5 is
        // written 50.
        val stamp = listOf(time.year % 100, time.monthValue, time.dayOfMonth, time.hour, time.minute, time.second, 0)
            .joinToString("") { "%02d".format(it).reversed() }
        val bytes = body.toByteArray(Charsets.UTF_16BE)
        // The first length counts address digits, not bytes: 11 for NUMBER, written 0B. The last
        // length is the body's byte count: 6 for YES in UTF-16BE.
        val hex = "0004%02X91%s0008%s%02X".format(digits.length, address, stamp, bytes.size) +
            bytes.joinToString("") { "%02X".format(it) }
        // The subscription extra ties the text to the test SIM.
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
                .putExtra("format", "3gpp")
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, SUBSCRIPTION),
        )
    }

    /** The SIM's SmsManager, whose shadow records what the app sent. */
    val sms: ShadowSmsManager
        get() = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(SUBSCRIPTION))

    /** Runs the main looper until the background work the app started shows its result. */
    fun until(condition: () -> Boolean) {
        // Polls for up to 20 seconds. idle runs whatever is queued on the main thread, such as
        // results posted back from background work, and the 20 ms sleep gives other threads time
        // between polls.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Starts the missed-call job as JobScheduler does, and waits for it to finish. */
    fun runJob(extras: PersistableBundle) {
        // The extras reach the job through JobParameters. Completion is read from the shadow,
        // which notes the service's call to jobFinished.
        val service = Robolectric.buildService(MissedCallJob::class.java).create().get()
        service.onStartJob(JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null))
        until { shadowOf(service).isJobFinished }
    }

    /**
     * Keeps only the second value of each pair, so tests compare just that part.
     */
    fun events(store: LocalStore) = store.events().map { it.second }
}
