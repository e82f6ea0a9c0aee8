package com.cyvevo.app.core

/** The outcome of looking up a call. */
sealed interface Match {
    /**
     * Sealed, so every `when` over a Match must handle all three cases.
     */
    data class Found(val call: CallRecord) : Match

    data object Pending : Match

    data object Uncertain : Match
}
