package com.calrolia.tv.setup.pchost

/**
 * Where Docker stands on this PC.
 */
sealed interface DockerState {
    /** Docker is installed and ready, with the versions it reported. */
    data class Ready(val engineVersion: String?, val composeVersion: String?) : DockerState

    /** Docker is not installed. */
    data object Absent : DockerState

    /** Installed, but not running. [version] is the version it reported, if any. */
    data class NotRunning(val version: String?) : DockerState

    /** Installed, but too old. */
    data class TooOld(val version: String?) : DockerState

    /** True only when Docker is ready. */
    val canRunItself: Boolean get() = this is Ready
}
