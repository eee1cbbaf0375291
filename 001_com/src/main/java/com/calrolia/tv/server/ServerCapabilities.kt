package com.calrolia.tv.server

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.collections.emptySet
import kotlin.text.Regex

/**
 * Capability tokens this client advertises in a single header,
 * `X-Calrolia-Capabilities`, as a space-delimited list.
 */
@StabilityInferred(parameters = 1)
object ServerCapabilities {

    /** The request header carrying the space-delimited token list. */
    const val HEADER = "X-Calrolia-Capabilities"

    // ── Tokens ─────────────────────────────────────────────────────────

    const val MPEG4_COPY = "mpeg4-copy"

    const val REMOTE_BUDGET = "remote-budget"

    // ── State ──────────────────────────────────────────────────────────

    /** The tokens this client currently advertises. Starts empty. */
    @Volatile
    var current: Set<String> = emptySet()

    /**
     * The tokens from a header value: split on spaces, tabs and commas, trimmed,
     * dropped when they do not match the token grammar, and capped at
     * [MAX_TOKENS].
     */
    fun parse(raw: String?): Set<String> =
        raw.orEmpty()
            .split(' ', '\t', ',')
            .map { it.trim() }
            .filter { TOKEN.matches(it) }
            .take(MAX_TOKENS)
            .toSet()

    /** The tokens sorted and joined with single spaces. */
    fun encode(tokens: Set<String>): String = tokens.sorted().joinToString(" ")

    /**
     * One lowercase letter or digit, then up to 31 lowercase letters, digits or hyphens: 1 to 32
     * characters. Empty pieces from adjacent separators and any uppercase token fail it and are
     * dropped, not lowercased.
     */
    private val TOKEN = Regex("^[a-z0-9][a-z0-9-]{0,31}$")
    /**
     * Applied before toSet, so duplicates count toward the cap: 16 copies of one token leave a set
     * of one.
     */
    private const val MAX_TOKENS = 16
}
