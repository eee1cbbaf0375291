package com.calrolia.tv.setup

/**
 * The companion's container, as the box describes it.
 */
data class AnywhereService(
    /** The image reference of the container. */
    val image: String,
    /** The container's name on the box. */
    val containerName: String,

    /** The host port published for the server on the LAN, if any. */
    val publishedLanPort: Int?,

    /** The companion's own LAN port. */
    val lanPort: Int,

    /** The host path the server's data is mounted from. */
    val serverDataMount: String,

    val serverDataDirEnv: String,

    /** The server address the companion reaches, if known. */
    val serverUrl: String?,
)
