/*
 * A MessageSender that sends nothing: it records the masked number and returns SIMULATED.
 */
package com.cyvevo.app.core

class DryRunMessageSender(private val record: (String) -> Unit) : MessageSender {
    override fun send(request: MessageRequest): SendState {
        record("Simulated ${AuMobile.mask(request.number)}")
        return SendState.SIMULATED
    }
}
