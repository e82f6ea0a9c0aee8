package com.cyvevo.app.core

/**
 * Matched against the whole trimmed body, so "stop please" is not an opt-out.
 */
private val stopKeyword = Regex("""[Ss][Tt][Oo][Pp]""")

/**
 * Needs CAR, at least one space, then a non-space character. For example, "car Corolla" fits, but
 * "car" or "cars" does not.
 */
private val vehicleReply = Regex("""[Cc][Aa][Rr] +\S.*""")

/**
 * Same shape as the vehicle reply, with TIME as the keyword.
 */
private val callbackReply = Regex("""[Tt][Ii][Mm][Ee] +\S.*""")

/** True when the trimmed body is the opt-out keyword, in any letter case. */
fun isStopReply(body: String): Boolean = stopKeyword.matches(body.trim())

/** The scripted follow-up for a reply at the given stage, or null when the reply does not fit. */
fun scriptedReply(
    stage: ConversationStage,
    body: String,
): ScriptedReply? {
    val trimmed = body.trim()
    return when (stage) {
        ConversationStage.AWAITING_YES ->
            ScriptedReply(
                MessageText.VEHICLE_QUESTION,
                ConversationStage.AWAITING_VEHICLE,
            ).takeIf { isYesReply(trimmed) }

        ConversationStage.AWAITING_VEHICLE ->
            ScriptedReply(
                MessageText.CALLBACK_QUESTION,
                ConversationStage.AWAITING_CALLBACK_TIME,
            ).takeIf { vehicleReply.matches(trimmed) }

        ConversationStage.AWAITING_CALLBACK_TIME ->
            ScriptedReply(
                MessageText.HANDOFF_ACKNOWLEDGEMENT,
                ConversationStage.COMPLETE,
            ).takeIf { callbackReply.matches(trimmed) }

        // The completed conversation never replies again.
        ConversationStage.COMPLETE -> null
    }
}
