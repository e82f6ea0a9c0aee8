/*
 * Holds a reply text together with its attempt id.
 */
package com.cyvevo.app.platform

import com.cyvevo.app.core.MessageText

data class ReservedReply(val attemptId: String, val text: MessageText)
