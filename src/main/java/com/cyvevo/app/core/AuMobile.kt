/*
 * Converts local 04xxxxxxxx and +614xxxxxxxx numbers to one +61 form, masks them for logs, and
 * parses an allowlist of such numbers.
 */
package com.cyvevo.app.core

object AuMobile {
    fun normalize(raw: String?): String? {
        if (raw == null || !raw.matches(Regex("[+0-9 ()-]+"))) return null
        val compact = raw.filterNot { it.isWhitespace() || it == '(' || it == ')' || it == '-' }
        return when {
            // Example: "0412 345 678" compacts to 0412345678 and becomes +61412345678.
            compact.matches(Regex("04[0-9]{8}")) -> "+61" + compact.drop(1)
            compact.matches(Regex("\\+614[0-9]{8}")) -> compact
            else -> null
        }
    }

    fun mask(number: String?): String = normalize(number)?.let { "***" + it.takeLast(2) } ?: "withheld/invalid"

    fun parseAllowlist(text: String): Set<String>? {
        val entries = text.split(',', '\n').mapNotNull { it.trim().takeIf(String::isNotEmpty) }
        if (entries.size > 20) return null
        // A single invalid entry, or more than 20 entries, makes the result null.
        return entries.map { normalize(it) ?: return null }.toSet()
    }
}
