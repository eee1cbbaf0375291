package com.calrolia.tv.setup

/**
 * The plain description of the server someone wants, before anything has been decided about how
 * to write it down.
 */
data class CalroliaServerRequest(
    val dataPath: String,
    /** Folders that hold the films. */
    val mediaPaths: List<String>,
    val host: ServerHost,
    val publishedPort: Int = DEFAULT_PUBLISHED_PORT,
    val timeZone: String? = null,
    val imageVersion: String = "2.0.6",
    val imageRepository: String = "ghcr.io/example-org/calrolia-server",
    val containerName: String = "calrolia-server",
    /** Optional sidecar for watching away from home. */
    val anywhere: AnywhereSidecar? = null,
) {
    companion object {
        /**
         * PortOutOfRange's message also recommends 8096, so change both together.
         */
        const val DEFAULT_PUBLISHED_PORT = 8096
    }
}
