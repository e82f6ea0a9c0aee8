/*
 * Steps of a scripted conversation, declared in order and ending at COMPLETE.
 */
package com.cyvevo.app.core

enum class ConversationStage { AWAITING_YES, AWAITING_VEHICLE, AWAITING_CALLBACK_TIME, COMPLETE }
