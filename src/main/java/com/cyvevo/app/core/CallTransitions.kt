/*
 * Folds phone-state events into a RingState: RINGING starts or extends a ring, and IDLE ends it
 * and emits an Observation only when the ring is usable. A ring older than ten minutes, or dated
 * after now, is reset first. A RINGING within ten seconds of the last end is ignored, and a
 * disabled configuration returns a blank state.
 */
package com.cyvevo.app.core

object CallTransitions {
    fun next(old: RingState, event: String, key: String?, now: Long, config: Configuration): Transition {
        if (!config.enabled) return Transition(RingState(), null)
        val state = if (old.ringAt > 0L && (now < old.ringAt || now - old.ringAt > 600_000L)) RingState(endedAt = now) else old
        return when (event) {
            "RINGING" -> {
                if (state.endedAt > 0L && now - state.endedAt < 10_000L) Transition(state, null)
                else if (state.ringAt == 0L) Transition(RingState(ringAt = now, key = key.orEmpty()), null)
                else {
                    val singleKey = state.key.ifEmpty { key.orEmpty() }
                    // A second, different key marks the ring uncertain, so IDLE emits nothing for
                    // it.
                    val uncertain = state.uncertain || (!key.isNullOrEmpty() && singleKey.isNotEmpty() && key != singleKey)
                    Transition(state.copy(key = singleKey, uncertain = uncertain), null)
                }
            }
            "IDLE" -> {
                val valid = state.ringAt >= config.enabledAt && state.ringAt > 0L && state.key.isNotEmpty() && !state.uncertain
                val observation = if (valid) Observation(state.ringAt, now, state.key, config.generation) else null
                Transition(RingState(endedAt = now), observation)
            }
            "OFFHOOK" -> Transition(RingState(endedAt = now), null)
            else -> Transition(state, null)
        }
    }
}
