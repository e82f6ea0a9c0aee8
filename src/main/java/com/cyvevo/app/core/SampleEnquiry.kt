/*
 * Pairs each scenario's display label with a sample buyer message; evaluateSalesDraft chooses its
 * draft from the constant alone and does not read the text.
 */
package com.cyvevo.app.core

/** The sample enquiry scenarios that can be evaluated. */
enum class SampleEnquiry(val label: String, val text: String) {
    AVAILABILITY("Availability", "Hi, is this car still available?"),
    PRICE("Asking price", "What’s the asking price for this car?"),
    FINANCE("Finance", "Can you tell me what the weekly repayments would be?"),
    OPTOUT("Opt out", "STOP"),
    TAKEOVER("Manual takeover", "Could someone call me about this car?"),
}
