/*
 * Conversation snapshot for one number. Invitation, stage and pause may be null, and scriptExpired
 * defaults to false.
 */
package com.cyvevo.app.platform

import com.cyvevo.app.core.ConversationPause
import com.cyvevo.app.core.ConversationStage

data class TestConversation(
    val number: String,
    val invitationId: String?,
    val stage: ConversationStage?,
    val canReply: Boolean,
    val pause: ConversationPause?,
    val scriptExpired: Boolean = false
)
