package com.cyvevo.app.core

/**
 * A single outbound send: the attempt identifier, the destination number, the
 * subscription to send from and the fixed message text.
 */
data class MessageRequest(
    val attempt: String,
    val number: String,
    val subscription: Int,
    val text: MessageText = MessageText.MISSED_CALL,
)
