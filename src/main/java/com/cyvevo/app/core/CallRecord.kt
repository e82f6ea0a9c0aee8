/*
 * One call entry with its time, raw number, and missed and allowed flags.
 */
package com.cyvevo.app.core

data class CallRecord(val id: Long, val at: Long, val rawNumber: String?, val missed: Boolean, val allowed: Boolean)
