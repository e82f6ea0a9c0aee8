/*
 * Picks the one row timed from 2 s before ringing to idle whose normalized number, after
 * fingerprint, equals the observed key.
 */
package com.cyvevo.app.core

object CallMatcher {
    fun match(observation: Observation, rows: List<CallRecord>?, fingerprint: (String) -> String): Match {
        rows ?: return Match.Uncertain
        val found = rows.filter {
            it.at >= observation.ringAt - 2_000 && it.at <= observation.idleAt && AuMobile.normalize(it.rawNumber)
                ?.let(fingerprint) == observation.numberKey
        }
        // None gives Pending, several give Uncertain.
        return when (found.size) {
            0 -> Match.Pending
            1 -> Match.Found(found.single())
            else -> Match.Uncertain
        }
    }
}
