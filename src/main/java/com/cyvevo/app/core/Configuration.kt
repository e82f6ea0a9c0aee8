/*
 * Settings snapshot whose defaults are disabled and not live, with an empty allowlist.
 */
package com.cyvevo.app.core

data class Configuration(
    val enabled: Boolean = false,
    val live: Boolean = false,
    val enabledAt: Long = 0L,
    val generation: String = "",
    val allowlist: Set<String> = emptySet(),
    val subscription: Int = -1,
    val followUp: Boolean = false,
)
