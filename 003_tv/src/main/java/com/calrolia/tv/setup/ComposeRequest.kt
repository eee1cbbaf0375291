package com.calrolia.tv.setup

/** Everything Calrolia needs to write a `docker-compose.yml`. */
data class ComposeRequest(
    /** The NAS folder mounted as the container's config folder. */
    val configPath: String,
    /** The NAS folder that holds the Tailscale state. */
    val tailscaleStatePath: String,
    /** A pinned version to put on the image line. Never `latest`. */
    val imageTag: String,
    /** The server address written into the container's environment. */
    val jellyfinUrl: String,
    /** The NAS media folder, mounted read-only when given. */
    val mediaPath: String? = null,
    val imageRepository: String = ComposeGenerator.DEFAULT_REPOSITORY,
    /** The container name to write. */
    val containerName: String = ComposeGenerator.DEFAULT_CONTAINER_NAME,
    /** Whether to pass the host's render nodes into the container. */
    val passGraphicsDevice: Boolean = true,
)
