/*
 * Calls the rule code directly with fixed millisecond clocks, so each edge case is pinned by plain
 * numbers. The cases cover when a ring becomes an observation, when a call-log entry matches it,
 * why a lead is skipped, the cooldown and reply windows, mobile parsing, the reply stages and the
 * sales drafts.
 */
package com.cyvevo.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Android-free rules that the background jobs rest on. */
class RulesTest {
    /**
     * Enabled at 1 000 ms under generation g, with one allowlisted mobile. Rings before 1 000 ms
     * and observations of another generation are rejected in the tests that follow.
     */
    private val config = Configuration(enabled = true, enabledAt = 1_000L, generation = "g", allowlist = setOf("+61412345678"))

    /**
     * Feeds the steps one second apart starting at at, threading each transition's state into the
     * next, and returns only the last step's observation.
     */
    private fun ring(vararg steps: Pair<String, String?>, start: RingState = RingState(), at: Long = 2_000L): Observation? {
        var state = start
        var observation: Observation? = null
        steps.forEachIndexed { index, (event, key) ->
            val transition = CallTransitions.next(state, event, key, at + index * 1_000L, config)
            state = transition.state
            observation = transition.observation
        }
        return observation
    }

    @Test
    fun ringStateGivesAnObservationOnlyForOneClearUnansweredRing() {
        // RINGING k at 2 000, then IDLE at 3 000, gives ring 2 000, end 3 000, key k and
        // generation g.
        assertEquals(Observation(2_000L, 3_000L, "k", "g"), ring("RINGING" to "k", "IDLE" to null))
        // A second number during the same ring, an answered call, or a ring before enabling.
        assertNull(ring("RINGING" to "k", "RINGING" to "j", "IDLE" to null))
        assertNull(ring("RINGING" to "k", "OFFHOOK" to null, "IDLE" to null))
        assertNull(ring("RINGING" to "k", "IDLE" to null, at = 500L))
        // A ring with no number gives nothing.
        assertNull(ring("RINGING" to null, "IDLE" to null))
        // A ring within 10 s of the last call's end is ignored; one after that counts.
        assertNull(ring("RINGING" to "k", "IDLE" to null, start = RingState(endedAt = 1_500L)))
        // At 12 000 the ring starts 10 500 ms after the last end at 1 500, which is outside the 10
        // s window.
        assertEquals(12_000L, ring("RINGING" to "k", "IDLE" to null, start = RingState(endedAt = 1_500L), at = 12_000L)?.ringAt)
        // A ring state older than 10 minutes is dropped.
        assertNull(ring("IDLE" to null, start = RingState(ringAt = 2_000L, key = "k"), at = 700_000L))
    }

    @Test
    fun callMatchingNeedsExactlyOneEntryInTheRingWindow() {
        val observation = Observation(10_000L, 20_000L, "+61412345678", "g")
        fun record(at: Long, number: String = "0412345678") = CallRecord(at, at, number, missed = true, allowed = true)
        // The ring runs from 10 000 to 20 000. An entry at 8 000 still matches and one at 7 999
        // does not, so the window opens 2 000 ms before the ring.
        assertEquals(Match.Found(record(8_000L)), CallMatcher.match(observation, listOf(record(8_000L), record(7_999L)), { it }))
        // An entry after the ring's end and an entry for another number leave the match pending.
        assertEquals(Match.Pending, CallMatcher.match(observation, listOf(record(20_001L), record(15_000L, "0498765432")), { it }))
        // Two matching entries, or no readable log, leave the match uncertain.
        assertEquals(Match.Uncertain, CallMatcher.match(observation, listOf(record(12_000L), record(13_000L)), { it }))
        assertEquals(Match.Uncertain, CallMatcher.match(observation, null, { it }))
    }

    @Test
    fun leadChecksDispatchOnlyFreshMissedCallsFromUnknownTestNumbers() {
        val ring = Observation(2_000L, 3_000L, "k", "g")
        val missed = CallRecord(1L, 2_500L, "0412345678", missed = true, allowed = true)
        // Every default passes, so each assertion changes one input and shows which check rejects
        // it.
        fun process(
            call: CallRecord? = missed,
            observation: Observation = ring,
            now: Long = 4_000L,
            permitted: Boolean = true,
            contact: ContactStatus = ContactStatus.UNKNOWN_CALLER,
        ) = LeadProcessor({ config }, { permitted }, { contact }, { _, number, _ -> "Dispatch $number" })
            .process(observation, call, now)
        // A passing call reaches the dispatcher with its number in +61 form.
        assertEquals("Dispatch +61412345678", process())
        assertEquals("Skipped: master disabled or session changed", process(observation = ring.copy(generation = "old")))
        assertEquals("Skipped: required permission missing", process(permitted = false))
        // One millisecond past MAX_AGE_MS after the ring ended at 3 000 counts as stale.
        assertEquals("Skipped: stale or uncertain call", process(now = 3_000L + MAX_AGE_MS + 1))
        assertEquals("Skipped: stale or uncertain call", process(call = null))
        assertEquals("Skipped: withheld caller", process(missed.copy(allowed = false)))
        assertEquals("Skipped: invalid or unsupported number", process(missed.copy(rawNumber = "0312345678")))
        // The skip reason masks the number down to its last two digits.
        assertEquals("Skipped: missed ***78, Contacts uncertain", process(contact = ContactStatus.UNCERTAIN))
    }

    @Test
    fun cooldownAndReplyFreshness() {
        assertTrue(cooldownActive(10_000L, 10_000L + INITIAL_COOLDOWN_MS - 1))
        assertFalse(cooldownActive(10_000L, 10_000L + INITIAL_COOLDOWN_MS))
        // A clock earlier than the last send still counts as inside the cooldown.
        assertTrue(cooldownActive(10_000L, 9_000L))
        assertEquals("Skipped: duplicate call entry", reservationRejection(true, null, 0L))
        assertEquals(NUMBER_COOLDOWN_REASON, reservationRejection(false, 10_000L, 20_000L))
        // A reply counts only from a later second than the invite, before receipt, within 15 minutes.
        assertFalse(isFreshTestReply(10_900L, 10_990L, 11_000L))
        assertTrue(isFreshTestReply(10_900L, 11_000L, 11_000L))
        assertFalse(isFreshTestReply(10_900L, 12_000L, 11_000L))
        assertFalse(isFreshTestReply(10_900L, 11_000L, 10_900L + REPLY_WINDOW_MS))
    }

    @Test
    fun australianMobilesAndTheAllowlist() {
        // Punctuation, spaces and either prefix normalise to one form, and a number starting 03
        // gives null.
        assertEquals("+61412345678", AuMobile.normalize("(0412) 345-678"))
        assertEquals("+61412345678", AuMobile.normalize("+61 412 345 678"))
        assertNull(AuMobile.normalize("0312345678"))
        assertEquals("***78", AuMobile.mask("0412345678"))
        assertEquals("withheld/invalid", AuMobile.mask(null))
        assertEquals(setOf("+61412345678", "+61498765432"), AuMobile.parseAllowlist("0412345678, 0498765432\n\n"))
        // One invalid entry rejects the whole list, and so do 21 valid ones.
        assertNull(AuMobile.parseAllowlist("0412345678\n12345"))
        assertNull(AuMobile.parseAllowlist((0..20).joinToString("\n") { "04123456%02d".format(it) }))
    }

    @Test
    fun scriptedRepliesFollowTheStages() {
        // Keywords are matched on the trimmed reply: " yes " passes and "yes please" does not, and
        // "car Corolla" passes while "cars" does not.
        assertEquals(ConversationStage.AWAITING_VEHICLE, scriptedReply(ConversationStage.AWAITING_YES, " yes ")?.nextStage)
        assertNull(scriptedReply(ConversationStage.AWAITING_YES, "yes please"))
        assertEquals(MessageText.CALLBACK_QUESTION, scriptedReply(ConversationStage.AWAITING_VEHICLE, "car Corolla")?.message)
        assertNull(scriptedReply(ConversationStage.AWAITING_VEHICLE, "cars"))
        assertEquals(ConversationStage.COMPLETE, scriptedReply(ConversationStage.AWAITING_CALLBACK_TIME, "TIME Friday 3pm")?.nextStage)
        // A completed conversation gets no more scripted replies.
        assertNull(scriptedReply(ConversationStage.COMPLETE, "TIME Friday 3pm"))
        assertTrue(isStopReply(" Stop "))
        assertFalse(isStopReply("stop please"))
    }

    @Test
    fun salesDraftsAnswerOnlyKnownFields() {
        val vehicle = SampleVehicle("2019 Corolla", available = false, askingPriceDollars = null)
        assertEquals(
            SalesDraft.Reply("The 2019 Corolla is unavailable. Would you like us to check for something similar?"),
            evaluateSalesDraft(vehicle, SampleEnquiry.AVAILABILITY),
        )
        // Unknown availability, a blank description, a missing or zero price and a finance
        // question all hand over instead of answering.
        assertTrue(evaluateSalesDraft(vehicle.copy(available = null), SampleEnquiry.AVAILABILITY) is SalesDraft.Handover)
        assertTrue(evaluateSalesDraft(vehicle.copy(description = " "), SampleEnquiry.AVAILABILITY) is SalesDraft.Handover)
        assertTrue(evaluateSalesDraft(vehicle, SampleEnquiry.PRICE) is SalesDraft.Handover)
        assertTrue(evaluateSalesDraft(vehicle.copy(askingPriceDollars = 0), SampleEnquiry.PRICE) is SalesDraft.Handover)
        assertTrue(evaluateSalesDraft(vehicle.copy(askingPriceDollars = 25_000), SampleEnquiry.FINANCE) is SalesDraft.Handover)
        // TAKEOVER suppresses the draft entirely.
        assertEquals(SalesDraft.Suppressed, evaluateSalesDraft(vehicle, SampleEnquiry.TAKEOVER))
    }
}
