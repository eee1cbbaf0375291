package com.calrolia.tv.migrate

/**
 * Set of server ids this run must never write to.
 */
class TargetFence(private val forbidden: Set<String>) {

    /**
     * Throws [ForbiddenTargetException] if [serverId] matches a forbidden id,
     * ignoring case. A null [serverId] is let through.
     */
    fun check(serverId: String?) {
        if (serverId == null) return
        // Set membership is case-sensitive, so each forbidden id is compared with equals ignoring
        // case; every check scans the whole set.
        if (forbidden.any { it.equals(serverId, ignoreCase = true) }) {
            throw ForbiddenTargetException(
                "Refusing to write to server id $serverId - it is on this run's forbidden list.",
            )
        }
    }

    /**
     * Counts distinct ids, after of() has dropped nulls and blanks.
     */
    val size: Int get() = forbidden.size

    companion object {
        /** A fence that forbids nothing. */
        val NONE = TargetFence(emptySet())

        /** Builds a fence from the given ids, skipping nulls and blanks. */
        fun of(vararg serverIds: String?): TargetFence =
            TargetFence(serverIds.filterNotNull().filter { it.isNotBlank() }.toSet())
    }
}
