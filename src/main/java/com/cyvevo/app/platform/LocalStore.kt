/*
 * Keeps the on-device state for call-triggered SMS automation. Settings, the last ring state, a
 * per-install HMAC key and a job-id counter live in SharedPreferences; message attempts, a short
 * event log, one open conversation per number and per-number pause records live in SQLite. Apart
 * from the schema callbacks and the singleton fast path, the public methods run under
 * DispatchGate.lock, so check-then-write sequences such as reserving an attempt cannot interleave.
 * Phone numbers reach the database only as fingerprints, and conversationRevision ticks after
 * conversation or pause rows change so observers can reload.
 */
package com.cyvevo.app.platform

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.Settings
import com.cyvevo.app.core.ACTIVE_CONVERSATION_REASON
import com.cyvevo.app.core.AuMobile
import com.cyvevo.app.core.CONVERSATION_WINDOW_MS
import com.cyvevo.app.core.CallTransitions
import com.cyvevo.app.core.Configuration
import com.cyvevo.app.core.ConversationPause
import com.cyvevo.app.core.ConversationStage
import com.cyvevo.app.core.Observation
import com.cyvevo.app.core.REPLY_WINDOW_MS
import com.cyvevo.app.core.RingState
import com.cyvevo.app.core.isFreshTestReply
import com.cyvevo.app.core.isStopReply
import com.cyvevo.app.core.reservationRejection
import com.cyvevo.app.core.scriptedReply
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton helper over schema version 4; obtain it through the companion get so every caller
 * shares one database connection and one preferences file.
 */
class LocalStore private constructor(private val context: Application) :
    SQLiteOpenHelper(context, "cyvevo.db", null, 4) {
    /**
     * Holds enabled, live, enabledAt, generation, allowlist, subscription,
     * scriptedRepliesWithReminder, boot, ring, hmac and jobId.
     */
    private val prefs = context.getSharedPreferences("private_state", Context.MODE_PRIVATE)
    /**
     * Each increment is a new distinct value, so StateFlow collectors see every change.
     */
    private val conversationChanges = MutableStateFlow(0)
    val conversationRevision = conversationChanges.asStateFlow()
    private fun conversationChanged() {
        conversationChanges.value += 1
    }

    override fun onCreate(db: SQLiteDatabase) {
        // An attempt starts as RESERVED_UNCERTAIN and later takes the state strings passed to
        // outcome.
        db.execSQL("CREATE TABLE attempts (id TEXT PRIMARY KEY, number_key TEXT NOT NULL, at INTEGER NOT NULL, state TEXT NOT NULL)")
        // Serves the per-number MAX(at) lookup in claim.
        db.execSQL("CREATE INDEX attempts_number ON attempts(number_key, at)")
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, at INTEGER NOT NULL, detail TEXT NOT NULL)")
        createConversations(db)
    }

    /**
     * Below version 3 the old follow_ups table is dropped and both conversation tables are built
     * fresh; version 3 only lacks the two flag columns.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        when {
            oldVersion < 3 -> {
                db.execSQL("DROP TABLE IF EXISTS follow_ups")
                createConversations(db)
            }
            oldVersion == 3 -> {
                db.execSQL("ALTER TABLE sms_conversations ADD COLUMN reply_seen INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE sms_conversations ADD COLUMN reminder_considered INTEGER NOT NULL DEFAULT 0")
                // Rows that predate the column are marked considered, so claimRepeatReminder never
                // sends a reminder for them.
                db.execSQL("UPDATE sms_conversations SET reminder_considered = 1")
            }
        }
    }

    /**
     * One conversation row per fingerprint; invitation_id and prompt_attempt are unique, so an
     * attempt id confirms at most one prompt.
     */
    private fun createConversations(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE sms_conversations (
                number_key TEXT PRIMARY KEY, invitation_id TEXT NOT NULL UNIQUE,
                generation TEXT NOT NULL, subscription INTEGER NOT NULL,
                opened_at INTEGER NOT NULL, stage TEXT NOT NULL,
                prompt_attempt TEXT NOT NULL UNIQUE, prompt_at INTEGER NOT NULL,
                prompt_confirmed INTEGER NOT NULL DEFAULT 0,
                reply_seen INTEGER NOT NULL DEFAULT 0, reminder_considered INTEGER NOT NULL DEFAULT 0
            )"""
        )
        db.execSQL(
            """CREATE TABLE sms_pauses (
                number_key TEXT PRIMARY KEY, reason TEXT NOT NULL, changed_at INTEGER NOT NULL
            )"""
        )
    }

    /**
     * A missing stored boot reads as -2 and an unknown boot count as -1, so the first call after
     * install or after a reboot always takes the reset branch and records the new count.
     */
    fun config(): Configuration = synchronized(DispatchGate.lock) {
        val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        val legacyFlags = prefs.getBoolean("followUp", false) || prefs.getBoolean("scriptedReplies", false)
        // After a reboot or with legacy flags present, everything is switched off again.
        if (prefs.getInt("boot", -2) != boot || legacyFlags) {
            // commit writes synchronously and check throws if it fails, so the reset is on disk
            // before any conversation rows are removed.
            check(
                prefs.edit()
                    .putBoolean("enabled", false)
                    .putBoolean("live", false)
                    .putBoolean("scriptedRepliesWithReminder", false)
                    .remove("followUp")
                    .remove("scriptedReplies")
                    .putInt("boot", boot)
                    .remove("ring")
                    .commit()
            )
            // Open conversations do not survive the reset.
            if (writableDatabase.delete("sms_conversations", null, null) > 0) conversationChanged()
        }
        Configuration(
            enabled = prefs.getBoolean("enabled", false),
            live = prefs.getBoolean("live", false),
            enabledAt = prefs.getLong("enabledAt", 0L),
            generation = prefs.getString("generation", "").orEmpty(),
            allowlist = prefs.getStringSet("allowlist", emptySet()).orEmpty().toSet(),
            subscription = prefs.getInt("subscription", -1),
            followUp = prefs.getBoolean("scriptedRepliesWithReminder", false)
        )
    }

    /**
     * A null argument leaves that setting unchanged, but every call issues a new generation and
     * enabledAt, clears the ring state and deletes all conversations.
     */
    fun configure(
        enabled: Boolean? = null,
        live: Boolean? = null,
        allowlist: Set<String>? = null,
        subscription: Int? = null,
        followUp: Boolean? = null
    ) = synchronized(DispatchGate.lock) {
        // Read first so the log line can report values the caller did not pass; this call may
        // itself perform the reboot reset.
        val previous = config()
        val editor = prefs.edit()
        enabled?.let { editor.putBoolean("enabled", it) }
        live?.let { editor.putBoolean("live", it) }
        allowlist?.let { editor.putStringSet("allowlist", it) }
        subscription?.let { editor.putInt("subscription", it) }
        // Turning live off always turns the reminder flag off as well, whatever followUp says.
        if (live == false) editor.putBoolean("scriptedRepliesWithReminder", false)
        else followUp?.let { editor.putBoolean("scriptedRepliesWithReminder", it) }
        editor.putString("generation", UUID.randomUUID().toString()).putLong("enabledAt", System.currentTimeMillis())
            .remove("ring")
        check(editor.commit())
        if (writableDatabase.delete("sms_conversations", null, null) > 0) conversationChanged()
        event("Configuration changed; master ${enabled ?: previous.enabled}, mode ${if (live ?: previous.live) "live test" else "dry-run"}")
    }

    // Numbers are stored only as HMACs under a random per-install key.
    fun fingerprint(number: String): String = synchronized(DispatchGate.lock) {
        // The key is 32 random bytes, created on first use and committed before it is used, so
        // later calls reproduce the same fingerprint for the same input.
        val secret = prefs.getString("hmac", null) ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
            .let { android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP) }
            .also { check(prefs.edit().putString("hmac", it).commit()) }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(android.util.Base64.decode(secret, android.util.Base64.NO_WRAP), "HmacSHA256"))
        // Identical strings give identical fingerprints, so callers must pass the same normalized
        // form each time.
        android.util.Base64.encodeToString(mac.doFinal(number.toByteArray()), android.util.Base64.NO_WRAP)
    }

    fun transition(event: String, number: String?, now: Long): Observation? = synchronized(DispatchGate.lock) {
        val config = config()
        // Ring state is persisted as "ringAt|key|uncertain|endedAt".
        val parts = (prefs.getString("ring", "") ?: "").split('|')
        // Anything but four fields starts from a default RingState; on first use the missing pref
        // becomes an empty string that splits into one part.
        val previous = if (parts.size == 4) RingState(parts[0].toLong(), parts[1], parts[2].toBoolean(), parts[3].toLong()) else RingState()
        val normalized = AuMobile.normalize(number)
        // When normalization yields null no fingerprint is computed and a null key is passed.
        val result = CallTransitions.next(previous, event, normalized?.let(::fingerprint), now, config)
        val next = result.state
        // The new ring state is saved even when no observation results.
        prefs.edit().putString("ring", "${next.ringAt}|${next.key}|${next.uncertain}|${next.endedAt}").commit().let { check(it) }
        // Logging only happens while the master switch is on; an IDLE without an observation
        // records why nothing was sent.
        if (config.enabled) event("Phone state $event ${AuMobile.mask(normalized)}" + if (event == "IDLE" && result.observation == null) "; skipped: no unambiguous ringing caller" else "")
        result.observation
    }

    /**
     * The first value is 101, since the default is 100 and is incremented; after 1,000,000 it
     * wraps to 101.
     */
    fun nextJobId(): Int = synchronized(DispatchGate.lock) {
        (prefs.getInt("jobId", 100) + 1).let { if (it > 1_000_000) 101 else it }
            .also { check(prefs.edit().putInt("jobId", it).commit()) }
    }

    /**
     * Returns null when a RESERVED_UNCERTAIN attempt was inserted, otherwise the reason it was
     * refused; nothing is inserted on refusal.
     */
    fun claim(
        id: String,
        numberKey: String,
        now: Long,
        callStartedAt: Long = now,
        configuration: Configuration? = null
    ): String? = synchronized(DispatchGate.lock) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Attempts older than 24 hours (86,400,000 ms) are pruned first, so latestAt only sees
            // the last day.
            db.execSQL("DELETE FROM attempts WHERE at < ?", arrayOf(now - 86_400_000))
            val hasAttempt = hasAttempt(db, id)
            val latestAt = db.rawQuery(
                "SELECT MAX(at) FROM attempts WHERE number_key = ?",
                arrayOf(numberKey)
            ).use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }
            // The conversation check applies only to a new id in live mode with reminders on.
            val activeConversation = if (!hasAttempt && configuration != null && configuration.live && configuration.followUp)
                currentConversation(db, numberKey, configuration) else null
            // With a conversation opened at T, a call starting before T + CONVERSATION_WINDOW_MS
            // is refused with ACTIVE_CONVERSATION_REASON before the usual reservation rules are
            // consulted.
            val rejection = if (activeConversation != null &&
                callStartedAt < activeConversation.openedAt + CONVERSATION_WINDOW_MS
            ) ACTIVE_CONVERSATION_REASON else
                reservationRejection(hasAttempt, latestAt, callStartedAt)
            if (rejection == null) {
                reserveAttempt(db, id, numberKey, now)
                event("Message RESERVED_UNCERTAIN (attempt ${id.takeLast(6)}); no automatic retry")
            }
            // Committed on refusal too, so the pruning sticks.
            db.setTransactionSuccessful()
            rejection
        } finally {
            db.endTransaction()
        }
    }

    private fun hasAttempt(db: SQLiteDatabase, id: String) =
        db.rawQuery("SELECT 1 FROM attempts WHERE id = ?", arrayOf(id)).use { it.moveToFirst() }

    /**
     * insertOrThrow raises on a duplicate primary key. Keys prefixed with "repeat:" or "reply:"
     * are never equal to a bare fingerprint, so they never feed claim's MAX(at) lookup.
     */
    private fun reserveAttempt(db: SQLiteDatabase, id: String, key: String, now: Long) {
        db.insertOrThrow(
            "attempts",
            null,
            ContentValues().apply {
                put("id", id)
                put("number_key", key)
                put("at", now)
                put("state", "RESERVED_UNCERTAIN")
            }
        )
    }

    /**
     * Returns true only when a reminder attempt was reserved. Each conversation is considered at
     * most once: the flag is set whether or not a reminder goes out, unless the id already exists,
     * in which case nothing is written and false is returned.
     */
    fun claimRepeatReminder(
        id: String,
        key: String,
        config: Configuration,
        callStartedAt: Long,
        now: Long,
        canObserveReplies: Boolean
    ): Boolean = synchronized(DispatchGate.lock) {
        // Passing callStartedAt lets a RESUMED pause still block calls that began at or before the
        // resume.
        if (!config.enabled || !config.live || !config.followUp || automationPaused(key, callStartedAt)) return@synchronized false
        val database = writableDatabase
        val conversation = currentConversation(database, key, config)
        // The call must start after the invitation opened and no later than now, and now must
        // still be within the conversation window.
        if (conversation == null || conversation.reminderConsidered ||
            callStartedAt <= conversation.openedAt ||
            callStartedAt > now ||
            now >= conversation.openedAt + CONVERSATION_WINDOW_MS ||
            conversation.openedAt > now
        ) return@synchronized false
        var shouldSend = false
        database.beginTransaction()
        try {
            if (!hasAttempt(database, id)) {
                database.update(
                    "sms_conversations",
                    ContentValues().apply { put("reminder_considered", 1) },
                    "invitation_id = ?",
                    arrayOf(conversation.invitationId)
                )
                // A reminder requires a confirmed prompt, no reply seen so far, the first stage
                // and the ability to observe replies.
                shouldSend = canObserveReplies &&
                    conversation.confirmed &&
                    !conversation.replySeen &&
                    conversation.stage == ConversationStage.AWAITING_YES
                if (shouldSend) reserveAttempt(database, id, "repeat:$key", now)
                database.setTransactionSuccessful()
            }
        } finally {
            database.endTransaction()
        }
        shouldSend
    }

    /**
     * Expired conversations for every number are purged, then this number's row is replaced, so a
     * new invitation discards any earlier conversation state for that number.
     */
    fun recordInvitation(id: String, numberKey: String, config: Configuration, submittedAt: Long) = synchronized(DispatchGate.lock) {
        val db = writableDatabase
        // With submittedAt S and window W, rows opened at or before S − W are deleted.
        db.delete("sms_conversations", "opened_at <= ?", arrayOf((submittedAt - CONVERSATION_WINDOW_MS).toString()))
        db.insertWithOnConflict(
            "sms_conversations",
            null,
            ContentValues().apply {
                put("number_key", numberKey)
                put("invitation_id", id)
                put("generation", config.generation)
                put("subscription", config.subscription)
                put("opened_at", submittedAt)
                put("stage", ConversationStage.AWAITING_YES.name)
                put("prompt_attempt", id)
                // prompt_confirmed stays 0 until outcome reports SENT or DELIVERED for this id.
                put("prompt_at", submittedAt)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
        conversationChanged()
    }

    /**
     * Matching on generation and subscription makes rows from an earlier configuration or another
     * SIM invisible; the time window is left to the callers.
     */
    private fun currentConversation(db: SQLiteDatabase, key: String, config: Configuration): StoredConversation? =
        db.rawQuery(
            """SELECT invitation_id, opened_at, prompt_at, stage, prompt_confirmed, reply_seen, reminder_considered
                FROM sms_conversations WHERE number_key = ? AND generation = ? AND subscription = ?""",
            arrayOf(key, config.generation, config.subscription.toString())
        ).use {
            if (!it.moveToFirst()) null else StoredConversation(
                    invitationId = it.getString(0),
                    openedAt = it.getLong(1),
                    promptAt = it.getLong(2),
                    stage = ConversationStage.valueOf(it.getString(3)),
                    confirmed = it.getInt(4) == 1,
                    replySeen = it.getInt(5) == 1,
                    reminderConsidered = it.getInt(6) == 1
                )
        }

    private fun pauseRecord(db: SQLiteDatabase, key: String): Pair<ConversationPause, Long>? =
        db.rawQuery("SELECT reason, changed_at FROM sms_pauses WHERE number_key = ?", arrayOf(key)).use {
            if (it.moveToFirst()) ConversationPause.valueOf(it.getString(0)) to it.getLong(1) else null
        }

    /**
     * MANUAL and STOP always pause. RESUMED pauses only a call started at or before the resume
     * time; for example, after a resume at 1000 a call at 900 is paused and one at 1100 is not.
     * Without callStartedAt, RESUMED is not paused.
     */
    fun automationPaused(key: String, callStartedAt: Long? = null): Boolean = synchronized(DispatchGate.lock) {
        pauseRecord(readableDatabase, key)?.let { (reason, changedAt) ->
            reason != ConversationPause.RESUMED || callStartedAt != null && callStartedAt <= changedAt
        } ?: false
    }

    /**
     * Callers wrap this in a transaction; the number's conversation is dropped together with the
     * pause change.
     */
    private fun storePause(db: SQLiteDatabase, key: String, reason: ConversationPause, now: Long) {
        db.execSQL(
            "INSERT OR REPLACE INTO sms_pauses (number_key, reason, changed_at) VALUES (?, ?, ?)",
            arrayOf(key, reason.name, now)
        )
        db.delete("sms_conversations", "number_key = ?", arrayOf(key))
    }

    /**
     * Lists allowlisted numbers in sorted order. A paused number appears with its pause reason and
     * no invitation; otherwise only a conversation still inside its window appears, and numbers
     * without one are left out.
     */
    fun testConversations(now: Long = System.currentTimeMillis()): List<TestConversation> = synchronized(DispatchGate.lock) {
        val config = config()
        val db = readableDatabase
        config.allowlist.sorted().mapNotNull { number ->
            val key = fingerprint(number)
            val paused = pauseRecord(db, key)?.first
            if (paused != null && paused != ConversationPause.RESUMED) {
                TestConversation(number, null, null, false, paused)
            } else currentConversation(db, key, config)
                ?.takeUnless { now >= it.openedAt + CONVERSATION_WINDOW_MS || it.openedAt > now }
                ?.let {
                    TestConversation(
                        number,
                        it.invitationId,
                        it.stage,
                        it.confirmed,
                        null,
                        now >= it.openedAt + REPLY_WINDOW_MS
                    )
                }
        }
    }

    /**
     * Succeeds only for an allowlisted number whose current, unexpired conversation has this
     * invitation id; a MANUAL pause then replaces the conversation.
     */
    fun takeOver(number: String, invitationId: String): Boolean = synchronized(DispatchGate.lock) {
        val config = config()
        if (number !in config.allowlist) return@synchronized false
        val key = fingerprint(number)
        val db = writableDatabase
        val current = currentConversation(db, key, config) ?: return@synchronized false
        val now = System.currentTimeMillis()
        if (current.invitationId != invitationId ||
            now >= current.openedAt + CONVERSATION_WINDOW_MS ||
            current.openedAt > now
        ) return@synchronized false
        db.beginTransaction()
        try {
            storePause(db, key, ConversationPause.MANUAL, now)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        conversationChanged()
        true
    }

    /**
     * Only a MANUAL pause can be lifted here; a STOP pause stays. The resume time becomes the
     * cutoff that automationPaused compares call times with.
     */
    fun resumeAutomation(number: String): Boolean = synchronized(DispatchGate.lock) {
        if (number !in config().allowlist) return@synchronized false
        val key = fingerprint(number)
        val db = writableDatabase
        if (pauseRecord(db, key)?.first != ConversationPause.MANUAL) return@synchronized false
        db.update(
            "sms_pauses",
            ContentValues().apply {
                put("reason", ConversationPause.RESUMED.name)
                put("changed_at", System.currentTimeMillis())
            },
            "number_key = ?",
            arrayOf(key)
        )
        conversationChanged()
        true
    }

    /**
     * Returns the scripted reply to send, with its reserved attempt id, or null. A message
     * received inside the window marks the reply as seen before the body is read, so even a
     * message that gets no answer suppresses a later reminder.
     */
    fun claimConversationReply(
        numberKey: String,
        config: Configuration,
        messageAt: Long,
        receivedAt: Long,
        now: Long,
        messageBody: () -> String?
    ): ReservedReply? = synchronized(DispatchGate.lock) {
        val database = writableDatabase
        val conversation = currentConversation(database, numberKey, config)
            ?: return@synchronized null
        if (receivedAt > now ||
            now >= conversation.openedAt + CONVERSATION_WINDOW_MS ||
            receivedAt < conversation.openedAt
        ) return@synchronized null
        if (!conversation.replySeen) {
            database.update(
                "sms_conversations",
                ContentValues().apply { put("reply_seen", 1) },
                "invitation_id = ?",
                arrayOf(conversation.invitationId)
            )
        }
        // The body is fetched lazily and only after the time checks pass.
        val body = messageBody() ?: return@synchronized null
        // A null reply means the sender asked to stop.
        val reply = if (
            conversation.openedAt <= messageAt &&
            messageAt <= receivedAt &&
            isStopReply(body)
        ) {
            null
        } else {
            // For example, with promptAt 12,345,678 ms a message at 12,345,999 ms shares the same
            // second and is ignored, while one at 12,346,000 ms passes this test.
            if (!conversation.confirmed ||
                now >= conversation.openedAt + REPLY_WINDOW_MS ||
                !isFreshTestReply(conversation.openedAt, messageAt, receivedAt) ||
                messageAt / 1000 <= conversation.promptAt / 1000
            ) return@synchronized null
            scriptedReply(conversation.stage, body) ?: return@synchronized null
        }
        var reserved: ReservedReply? = null
        database.beginTransaction()
        try {
            if (reply != null) {
                // The id combines invitation and stage, so each stage can reserve one reply at
                // most.
                val sentId = "reply:${conversation.invitationId}:${conversation.stage.name}"
                reserveAttempt(database, sentId, "reply:$numberKey", now)
                // The stage advances and the new reply becomes the prompt awaiting confirmation,
                // so the next answer waits until outcome confirms this send.
                database.update(
                    "sms_conversations",
                    ContentValues().apply {
                        put("stage", reply.nextStage.name)
                        put("prompt_attempt", sentId)
                        put("prompt_at", now)
                        put("prompt_confirmed", 0)
                    },
                    "invitation_id = ?",
                    arrayOf(conversation.invitationId)
                )
                reserved = ReservedReply(sentId, reply.message)
            } else storePause(database, numberKey, ConversationPause.STOP, now)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        conversationChanged()
        reserved
    }

    /**
     * Unknown ids are ignored. DELIVERED is final, repeats are no-ops and SENT is not moved back
     * to SUBMITTED; any other change overwrites the state.
     */
    fun outcome(id: String, state: String) = synchronized(DispatchGate.lock) {
        val db = writableDatabase
        val current = db.rawQuery("SELECT state FROM attempts WHERE id = ?", arrayOf(id)).use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: return@synchronized
        if (current == "DELIVERED" || current == state || (current == "SENT" && state == "SUBMITTED")) return@synchronized
        db.update("attempts", ContentValues().apply { put("state", state) }, "id = ?", arrayOf(id))
        // A successful send confirms the conversation whose current prompt is this attempt, only
        // the first time.
        if (state == "SENT" || state == "DELIVERED") {
            val changed = db.update(
                "sms_conversations",
                ContentValues().apply { put("prompt_confirmed", 1) },
                "prompt_attempt = ? AND prompt_confirmed = 0",
                arrayOf(id)
            )
            if (changed > 0) conversationChanged()
        }
        event("Message $state (attempt ${id.takeLast(6)})")
    }

    /**
     * After each insert only the newest 100 rows by id remain.
     */
    fun event(detail: String) = synchronized(DispatchGate.lock) {
        writableDatabase.insertOrThrow("events", null, ContentValues().apply { put("at", System.currentTimeMillis()); put("detail", detail) })
        writableDatabase.execSQL("DELETE FROM events WHERE id NOT IN (SELECT id FROM events ORDER BY id DESC LIMIT 100)")
    }

    /**
     * Newest first, at most 100 entries.
     */
    fun events(): List<Pair<Long, String>> = synchronized(DispatchGate.lock) {
        readableDatabase.rawQuery("SELECT at, detail FROM events ORDER BY id DESC LIMIT 100", null).use {
            mutableListOf<Pair<Long, String>>().apply { while (it.moveToNext()) add(it.getLong(0) to it.getString(1)) }
        }
    }

    fun clearEvents() {
        synchronized(DispatchGate.lock) { writableDatabase.delete("events", null, null) }
    }

    companion object {
        @Volatile private var instance: LocalStore? = null
        /**
         * Double-checked creation on the shared lock, with the volatile field making the published
         * instance visible; the application context keeps the singleton from holding an activity.
         */
        operator fun get(context: Context) = instance ?: synchronized(DispatchGate.lock) {
            instance ?: LocalStore(context.applicationContext as Application).also { instance = it }
        }
    }
}
