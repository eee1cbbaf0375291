package com.calrolia.tv.comics

// Reads bytes by an offset and a length, with no idea where the bytes come from.
// Both operations suspend, so callers in coroutines are never blocked by a source.
interface ByteRangeSource {

    // The total length in bytes, or a negative value when it cannot be known up front.
    suspend fun length(): Long

    // Up to length bytes starting at offset, empty at or past the end. A SHORT result
    // is legal - read whatever comes back and ask again from the new position - so the
    // caller must not assume one request, one answer.
    suspend fun read(offset: Long, length: Int): ByteArray
}
