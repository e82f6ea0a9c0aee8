/*
 * How a number relates to Contacts; only UNKNOWN_CALLER leads to dispatch.
 */
package com.cyvevo.app.core

enum class ContactStatus { UNKNOWN_CALLER, SAVED, UNCERTAIN }
