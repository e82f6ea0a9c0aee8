/*
 * Timing constants and pure checks for lead handling: yes-reply detection, reply freshness, and
 * the per-number cooldown used to reject reservations.
 */
package com.cyvevo.app.core

const val INITIAL_COOLDOWN_MS = 60_000L
const val MAX_AGE_MS = 120_000L
const val REPLY_WINDOW_MS = 15 * 60_000L
const val TEST_MESSAGE = "Hi, sorry I missed your call. Were you enquiring about one of our vehicles?"
const val NUMBER_COOLDOWN_REASON = "Skipped: 1-minute number cooldown"
const val ACTIVE_CONVERSATION_REASON = "Skipped: scripted conversation already open"
const val CONVERSATION_WINDOW_MS = 30 * 60_000L
private val yesKeyword = Regex("[Yy][Ee][Ss]")

fun isYesReply(body: String?): Boolean = yesKeyword.matches(body?.trim().orEmpty())

/**
 * Seconds are compared, so a message at 5 999 ms after a submission at 5 000 ms is not fresh.
 */
fun isFreshTestReply(submittedAt: Long, messageAt: Long, receivedAt: Long): Boolean =
    submittedAt <= receivedAt && receivedAt < submittedAt + REPLY_WINDOW_MS && messageAt <= receivedAt &&
        messageAt / 1_000L > submittedAt / 1_000L

/**
 * A last time later than now also counts as active.
 */
fun cooldownActive(last: Long?, now: Long): Boolean = last != null && (now < last || now - last < INITIAL_COOLDOWN_MS)

fun reservationRejection(duplicate: Boolean, last: Long?, now: Long): String? = when {
    duplicate -> "Skipped: duplicate call entry"
    cooldownActive(last, now) -> NUMBER_COOLDOWN_REASON
    else -> null
}
