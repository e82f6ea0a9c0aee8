/*
 * Immutable record of one conversation: invitation id, two timestamps, its stage and three
 * progress flags.
 */
package com.cyvevo.app.platform

import com.cyvevo.app.core.ConversationStage

internal data class StoredConversation(
    val invitationId: String,
    val openedAt: Long,
    val promptAt: Long,
    val stage: ConversationStage,
    val confirmed: Boolean,
    val replySeen: Boolean,
    val reminderConsidered: Boolean
)
