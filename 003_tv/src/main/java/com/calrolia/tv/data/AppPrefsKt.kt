/*
 * Parses comma-separated ports into a set, dropping invalid or out-of-range entries.
 */
package com.calrolia.tv.data

internal fun parsePendingFunnelPorts(raw: String?): Set<Int> = raw?.split(',')
    ?.mapNotNull { it.trim().toIntOrNull()?.takeIf { port -> port in 1..65535 } }
    ?.toSet()
    ?: emptySet()
