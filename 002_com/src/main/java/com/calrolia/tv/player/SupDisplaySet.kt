package com.calrolia.tv.player

/**
 * A single PGS *display set* extracted from a `.sup` stream: the set's segments concatenated,
 * each with its 13-byte PG header dropped (type + size + payload only).
 *
 * [ptsUs] is the presentation time in µs.
 */
class SupDisplaySet(
    val ptsUs: Long,
    val segments: ByteArray,
)
