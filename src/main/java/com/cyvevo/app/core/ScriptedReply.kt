package com.cyvevo.app.core

/** A scripted follow-up message and the conversation stage it leads to. */
data class ScriptedReply(
    val message: MessageText,
    val nextStage: ConversationStage,
)
