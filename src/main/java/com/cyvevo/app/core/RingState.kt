package com.cyvevo.app.core

/**
 * The current call state.
 *
 * A zero [ringAt] or [endedAt] means the timestamp has not been set.
 */
data class RingState(
    val ringAt: Long = 0L,
    val key: String = "",
    val uncertain: Boolean = false,
    val endedAt: Long = 0L,
)
