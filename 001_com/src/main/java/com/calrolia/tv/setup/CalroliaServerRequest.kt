package com.calrolia.tv.setup

/**
 * Everything the compose file is allowed to be made of.
 */
data class CalroliaServerRequest(
  val dataPath: String,
  val mediaPaths: List<String>,
  val host: ServerHost,
  val publishedPort: Int = DEFAULT_PUBLISHED_PORT,
  val timeZone: String? = null,
  val imageVersion: String = "2.0.12",
  val imageRepository: String = "ghcr.io/example-org/calrolia-server",
  val containerName: String = "calrolia-server",
  /** Null means this file has nothing to do with watching away from home. */
  val anywhere: AnywhereSidecar? = null,
) {
  /**
   * A named constant so the default parameter and PortOutOfRange's suggested 8096 stay the same
   * number.
   */
  companion object {
    /** The usual port for the server. */
    const val DEFAULT_PUBLISHED_PORT = 8096
  }
}
