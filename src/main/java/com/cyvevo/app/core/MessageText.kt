/*
 * Holds the fixed outbound texts: MessageRequest defaults to MISSED_CALL, and scriptedReply
 * answers each fitting reply with the next question, so the keywords these texts name must match
 * its patterns.
 */
package com.cyvevo.app.core

/** The fixed texts of every outbound message. */
enum class MessageText(val body: String) {
    MISSED_CALL("Hi, sorry I missed your call. Were you enquiring about one of our vehicles?"),
    REPEAT_MISSED_CALL("Sorry we missed you again. What's a good time for us to call you back?"),
    INVITE_REPLY(
        "Hi, sorry I missed your call. Were you enquiring about a vehicle? " +
            "Reply YES to continue or STOP to opt out.",
    ),
    /**
     * CAR must stay in step with scriptedReply's pattern: the keyword in any case, at least one
     * space, then a non-space character, as in "car Corolla".
     */
    VEHICLE_QUESTION(
        "Thanks. Which vehicle are you interested in? Reply CAR followed by the " +
            "make or model, or STOP.",
    ),
    CALLBACK_QUESTION(
        "When would you like a callback? Reply TIME followed by the day and time, " +
            "or STOP.",
    ),
    HANDOFF_ACKNOWLEDGEMENT(
        "Thanks for the details. A member of the sales team will review your enquiry.",
    ),
}
