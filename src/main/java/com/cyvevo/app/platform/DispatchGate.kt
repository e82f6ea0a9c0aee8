/*
 * One shared monitor that serializes outgoing sends with incoming-reply handling.
 */
package com.cyvevo.app.platform

object DispatchGate {
    val lock = Any()
}
