package com.cyvevo.app.core

/** The outcome of one send, separating "not delivered" from "delivery unknown". */
enum class SendState {
    /** No physical message was sent. */
    SIMULATED,

    /** The platform accepted the message. */
    SUBMITTED,

    /** The send failed. */
    FAILED,

    /** Whether the message was sent could not be confirmed. */
    UNCERTAIN,
}
