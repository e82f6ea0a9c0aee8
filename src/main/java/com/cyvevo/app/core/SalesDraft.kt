package com.cyvevo.app.core

import java.text.NumberFormat
import java.util.Locale

/**
 * Gives Australian digit grouping, e.g. 25000 becomes 25,000.
 */
private val australianLocale: Locale = Locale.forLanguageTag("en-AU")

/**
 * Evaluates one enquiry against the sample vehicle's fields.
 *
 * Availability and asking price are answered only when the field is present; an
 * absent field creates a handover. Finance always creates a handover. Opt-out and
 * manual takeover suppress drafting.
 */
fun evaluateSalesDraft(
    vehicle: SampleVehicle,
    enquiry: SampleEnquiry,
): SalesDraft {
    // Trimmed so a blank description counts as missing and never appears in a reply.
    val description = vehicle.description.trim()
    return when (enquiry) {
        SampleEnquiry.AVAILABILITY -> {
            val available = vehicle.available
            // Both a description and a known availability are needed before replying.
            if (description.isEmpty() || available == null) {
                SalesDraft.Handover("A salesperson needs to check the vehicle’s availability.")
            } else if (available) {
                SalesDraft.Reply(
                    "The $description is listed as available. Would you like to arrange a viewing?",
                )
            } else {
                SalesDraft.Reply(
                    "The $description is unavailable. Would you like us to check for something similar?",
                )
            }
        }

        SampleEnquiry.PRICE -> {
            val price = vehicle.askingPriceDollars
            // A zero or negative price is treated as unknown rather than quoted.
            if (description.isEmpty() || price == null || price <= 0) {
                SalesDraft.Handover("A salesperson needs to confirm the asking price.")
            } else {
                val formatted = NumberFormat.getIntegerInstance(australianLocale).format(price)
                SalesDraft.Reply(
                    "The listed asking price for the $description is \$$formatted. " +
                        "Would you like a salesperson to call you?",
                )
            }
        }

        SampleEnquiry.FINANCE ->
            SalesDraft.Handover("A salesperson should handle the finance enquiry.")

        // These produce no draft at all, not even a handover.
        SampleEnquiry.OPTOUT, SampleEnquiry.TAKEOVER -> SalesDraft.Suppressed
    }
}

/** What evaluateSalesDraft makes of one enquiry. */
sealed interface SalesDraft {
    /** A reply that can be sent as it is. */
    data class Reply(val text: String) : SalesDraft

    /** A salesperson has to answer, for the reason given. */
    data class Handover(val reason: String) : SalesDraft

    /** No draft at all: the buyer opted out or a salesperson has taken over. */
    data object Suppressed : SalesDraft
}
