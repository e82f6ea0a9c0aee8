package com.cyvevo.app.core

/**
 * One step of the ring state machine: the next state plus, when one was produced,
 * the [Observation] of a completed ring.
 */
data class Transition(
    val state: RingState,
    val observation: Observation? = null,
)
