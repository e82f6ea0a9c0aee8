/*
 * Decides whether one observed missed call should be dispatched, checking gates in order and
 * returning either a skip reason or the dispatch result. Configuration, permissions, contacts and
 * dispatch are injected functions, and the configuration is read once per call.
 */
package com.cyvevo.app.core

class LeadProcessor(
    private val configuration: () -> Configuration,
    private val permissions: (Boolean) -> Boolean,
    private val contacts: (String) -> ContactStatus,
    private val dispatch: (CallRecord, String, Observation) -> String,
) {
    fun process(observation: Observation, call: CallRecord?, now: Long): String {
        val config = configuration()
        if (!config.enabled || config.generation != observation.generation) return "Skipped: master disabled or session changed"
        if (!permissions(config.live)) return "Skipped: required permission missing"
        val age = now - observation.idleAt
        // The call must fall in the same window CallMatcher uses, and idle must be 0 to 120
        // seconds ago.
        if (age !in 0L..MAX_AGE_MS || observation.ringAt < config.enabledAt || call == null || call.at < config.enabledAt ||
            call.at < observation.ringAt - 2_000 || call.at > observation.idleAt
        ) return "Skipped: stale or uncertain call"
        if (!call.missed) return "Skipped: call was not missed"
        if (!call.allowed) return "Skipped: withheld caller"
        val number = AuMobile.normalize(call.rawNumber) ?: return "Skipped: invalid or unsupported number"
        // Masking keeps full numbers out of skip reasons.
        if (number !in config.allowlist) return "Skipped: missed ${AuMobile.mask(number)} outside test allowlist"
        return when (contacts(number)) {
            ContactStatus.SAVED -> "Skipped: missed ${AuMobile.mask(number)}, saved contact"
            ContactStatus.UNCERTAIN -> "Skipped: missed ${AuMobile.mask(number)}, Contacts uncertain"
            ContactStatus.UNKNOWN_CALLER -> dispatch(call, number, observation)
        }
    }
}
