/*
 * Pause states a conversation can hold: MANUAL, STOP or RESUMED.
 */
package com.cyvevo.app.core

enum class ConversationPause { MANUAL, STOP, RESUMED }
