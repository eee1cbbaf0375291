package com.calrolia.tv.remote

/** The prefix on every pairing code. */
internal const val PAIRING_CODE_PREFIX = "PAIR-"

/**
 * The dash code points accepted in place of the ASCII hyphen `-`. All are
 * canonicalised to `-` before the `PAIR-` prefix is checked.
 */
private val DASH_CODE_POINTS: Set<Char> =
    setOf(
        '-',
        '\u2010', // ‐ hyphen
        '\u2011', // ‑ non-breaking hyphen
        '\u2012', // ‒ figure dash
        '\u2013', // – en dash
        '\u2014', // — em dash
        '\u2212', // − minus sign
    )

/**
 * Canonicalise an operator-entered pairing code to the `PAIR-XXXXXX` form:
 * drop all whitespace, map any dash lookalike ([DASH_CODE_POINTS]) to the
 * ASCII hyphen, and uppercase each character.
 *
 * Any leading `PAIR-` prefixes (repeated ones included) are stripped and a
 * single prefix is put back in front of the remaining body. An input whose
 * body is empty normalises to the empty string.
 */
internal fun normalizePairingCode(code: String): String {
    // Drop whitespace, fold dash lookalikes to `-`, uppercase per character.
    val collapsed =
        buildString(code.length) {
            for (ch in code) {
                when {
                    ch.isWhitespace() -> {}
                    // Folding here lets an en-dash "PAIR–" still match the prefix below.
                    ch in DASH_CODE_POINTS -> append('-')
                    else -> append(ch.uppercaseChar())
                }
            }
        }
    // Strip every leading prefix so it is emitted exactly once.
    var suffix = collapsed
    // For example, " pair–pair-ab12" collapses to "PAIR-PAIR-AB12", strips to "AB12" and returns
    // "PAIR-AB12".
    while (suffix.startsWith(PAIRING_CODE_PREFIX)) {
        // 5 is the length of PAIRING_CODE_PREFIX, so the two must change together. Each pass
        // shortens the string, so the loop always ends.
        suffix = suffix.substring(5)
    }
    return if (suffix.isEmpty()) "" else PAIRING_CODE_PREFIX + suffix
}
