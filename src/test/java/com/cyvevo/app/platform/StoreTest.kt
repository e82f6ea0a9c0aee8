/*
 * Tests the store's rules directly, without jobs or broadcasts. `claim` returns null when a text
 * may go out and a skip reason otherwise. `outcome` moves an attempt's state only forward.
 * `configure` clears follow-up whenever live mode is off.
 */
package com.cyvevo.app.platform

import com.cyvevo.app.Phone
import com.cyvevo.app.core.NUMBER_COOLDOWN_REASON
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store's rules that the jobs rest on: one text per call and number, states that only move on. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val store = Phone.freshStore()

    @Test
    fun claimsOneTextPerCallEntryAndNumberCooldown() {
        // `claim` takes an entry, a key and a time. The claim at 130 000 ms is 30 s after the
        // first and is refused for cooldown. The claim at 160 000 ms is also 30 s after that
        // refused claim, yet it passes, so a refused claim does not restart the cooldown.
        assertNull(store.claim("1:1", "key", 100_000L))
        assertEquals("Skipped: duplicate call entry", store.claim("1:1", "key", 100_000L))
        assertEquals(NUMBER_COOLDOWN_REASON, store.claim("2:2", "key", 130_000L))
        assertNull(store.claim("3:3", "other", 130_000L))
        assertNull(store.claim("4:4", "key", 160_000L))
    }

    @Test
    fun attemptStatesOnlyMoveForward() {
        store.claim("1:1", "key", System.currentTimeMillis())
        // SUBMITTED after SENT and FAILED after DELIVERED are ignored, as is an unknown attempt.
        // Only two records remain, newest first.
        store.outcome("1:1", "SENT")
        store.outcome("1:1", "SUBMITTED")
        store.outcome("1:1", "DELIVERED")
        store.outcome("1:1", "FAILED (SMS result 1)")
        store.outcome("unknown", "SENT")
        assertEquals(
            listOf("Message DELIVERED (attempt 1:1)", "Message SENT (attempt 1:1)"),
            Phone.events(store).filter { it.startsWith("Message ") && "RESERVED" !in it },
        )
    }

    @Test
    fun switchingLiveOffAlsoTurnsTwoWayTestingOff() {
        store.configure(live = true, followUp = true)
        store.configure(live = false, followUp = true)
        assertFalse(store.config().followUp)
    }
}
