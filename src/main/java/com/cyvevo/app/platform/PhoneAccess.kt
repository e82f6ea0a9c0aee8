/*
 * Wraps Android permission checks and content-provider and telephony queries in helpers that turn
 * failures into null, empty, false or UNCERTAIN results instead of exceptions. Callers use ready
 * as the common gate, calls to read call-log rows around a ringing period, contact to decide
 * whether a number is saved, and subscriptions with safeDestination before sending.
 */
package com.cyvevo.app.platform

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.cyvevo.app.core.AuMobile
import com.cyvevo.app.core.CallRecord
import com.cyvevo.app.core.ContactStatus
import com.cyvevo.app.core.Observation

object PhoneAccess {
    /**
     * These three are needed to detect calls at all, whether or not live sending is on.
     */
    val detectionPermissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_CONTACTS,
    )

    fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Live mode additionally requires SEND_SMS; dry runs only need the detection permissions.
     */
    fun ready(context: Context, live: Boolean): Boolean = detectionPermissions.all { granted(context, it) } &&
        (!live || granted(context, Manifest.permission.SEND_SMS))

    /** Returns null when the lookup fails or yields more than 100 rows. */
    fun calls(context: Context, observation: Observation): List<CallRecord>? {
        // Only detection permissions matter for reading the log, so live is forced false.
        if (!ready(context, live = false)) return null
        return try {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(
                    CallLog.Calls._ID,
                    CallLog.Calls.DATE,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.NUMBER_PRESENTATION,
                ),
                "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} <= ?",
                arrayOf((observation.ringAt - 2_000L).toString(), observation.idleAt.toString()),
                "${CallLog.Calls.DATE} DESC",
            )?.use { cursor ->
                val records = ArrayList<CallRecord>()
                while (cursor.moveToNext()) {
                    // Checked after a row is fetched, so exactly 100 rows are returned but a 101st
                    // turns the whole result into null.
                    if (records.size >= 100) return@use null
                    // Column indices follow the projection order above.
                    records.add(CallRecord(
                        cursor.getLong(0),
                        cursor.getLong(1),
                        cursor.getString(2),
                        cursor.getInt(3) == CallLog.Calls.MISSED_TYPE,
                        cursor.getInt(4) == CallLog.Calls.PRESENTATION_ALLOWED,
                    ))
                }
                records
            }
        } catch (_: RuntimeException) { null }
    }

    fun contact(context: Context, number: String): ContactStatus {
        if (!granted(context, Manifest.permission.READ_CONTACTS)) return ContactStatus.UNCERTAIN
        return try {
            // Looks up both the number as given and its local form with a leading zero.
            val variants = listOf(number, "0" + number.drop(3))
            var found = false
            for (variant in variants) {
                // The enterprise filter URI also searches work-profile contacts.
                val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI, Uri.encode(variant))
                // A null cursor for either variant makes the whole answer UNCERTAIN rather than
                // unknown.
                val hit = context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
                    ?.use { it.moveToFirst() } ?: return ContactStatus.UNCERTAIN
                // Both variants are always queried, and one hit is enough for SAVED.
                found = found || hit
            }
            if (found) ContactStatus.SAVED else ContactStatus.UNKNOWN_CALLER
        } catch (_: RuntimeException) { ContactStatus.UNCERTAIN }
    }

    /** Pairs of subscription id and one-based SIM slot. */
    fun subscriptions(context: Context): List<Pair<Int, Int>> = try {
        if (!granted(context, Manifest.permission.READ_PHONE_STATE)) emptyList()
        else context.getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList.orEmpty()
            .filter { it.simSlotIndex >= 0 }
            .map { it.subscriptionId to it.simSlotIndex + 1 }
    } catch (_: RuntimeException) { emptyList() }

    fun safeDestination(context: Context, number: String): Boolean = try {
        // The number must already be in normalized form and not an emergency number; any runtime
        // error counts as unsafe.
        AuMobile.normalize(number) == number &&
            !context.getSystemService(TelephonyManager::class.java).isEmergencyNumber(number)
    } catch (_: RuntimeException) { false }
}
