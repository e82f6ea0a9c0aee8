package com.cyvevo.app.core

/** One completed ring: when it started, when the line went idle, the number key and the ring's generation. */
data class Observation(
    val ringAt: Long,
    val idleAt: Long,
    val numberKey: String,
    val generation: String,
)
