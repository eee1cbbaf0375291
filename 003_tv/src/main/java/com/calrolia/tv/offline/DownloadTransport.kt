package com.calrolia.tv.offline

import java.io.File

/**
 * Moves the bytes of a download over raw HTTP. The response body is opaque:
 * it is copied as-is and never parsed.
 */
interface DownloadTransport {

    /** Whether `url` speaks ranges and names its length, without pulling the file. */
    suspend fun probe(url: String, headers: Map<String, String>): TransferProbe

    /**
     * Copy the remote file into [into], **appending** when [fromOffset] is past
     * zero. [onBytes] reports the running total; cancellation must stop it at a
     * byte boundary so the resume point on disk is the truth, not a guess.
     */
    suspend fun fetch(
        url: String,
        headers: Map<String, String>,
        fromOffset: Long,
        into: File,
        onBytes: suspend (bytesSoFar: Long) -> Unit,
    ): TransferOutcome

}
