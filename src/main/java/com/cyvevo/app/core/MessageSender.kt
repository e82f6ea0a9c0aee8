package com.cyvevo.app.core

/** Sends one message and reports how far the request got. */
fun interface MessageSender {
    /**
     * Report UNCERTAIN, not FAILED, when delivery cannot be confirmed, so callers can keep the two
     * apart.
     */
    fun send(request: MessageRequest): SendState
}
