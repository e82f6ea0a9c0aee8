package com.cyvevo.app

import com.cyvevo.app.core.ConversationPause
import com.cyvevo.app.core.ConversationStage
import com.cyvevo.app.platform.TestConversation

/** The status line of one test-conversation row. */
internal fun conversationStatus(conversation: TestConversation): String = when {
    conversation.pause == ConversationPause.STOP -> "Opted out with STOP. No automatic texts to this number."
    conversation.pause == ConversationPause.MANUAL -> "Taken over in Messages. Automation is paused."
    conversation.stage == ConversationStage.COMPLETE -> "Details received. Handed off to the sales team."
    // Replies are only scripted within 15 minutes of the invite.
    conversation.scriptExpired -> "Script window ended. Continue in Messages."
    // No reply is scripted until the carrier confirms the last text was sent.
    !conversation.canReply -> "Waiting for the carrier to confirm the last text."
    conversation.stage == ConversationStage.AWAITING_YES -> "Invite sent. Waiting for YES."
    conversation.stage == ConversationStage.AWAITING_VEHICLE -> "Waiting for CAR and the vehicle."
    conversation.stage == ConversationStage.AWAITING_CALLBACK_TIME -> "Waiting for TIME and a callback time."
    else -> "No open conversation."
}
