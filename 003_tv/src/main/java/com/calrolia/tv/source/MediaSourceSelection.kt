package com.calrolia.tv.source

import com.calrolia.tv.data.AppPrefs

/**
 * Answers which [BackendKind] the process's media-source graph must be built for, and names the rule that turns a
 * mismatch between that graph and the persisted backend into a restart.
 */
object MediaSourceSelection {

    /**
     * Both fields are volatile so a write on one thread is seen by a later read on another. Kind
     * starts at JELLYFIN, so current is never null.
     */
    @Volatile
    private var kind: BackendKind = BackendKind.JELLYFIN

    /** The backend the process's object graph was built against, or `null` before anything has been built. */
    @Volatile
    private var pinned: BackendKind? = null

    /** The backend currently selected, or [BackendKind.JELLYFIN] until something selects another. */
    val current: BackendKind get() = kind

    /** What the process has actually been built against, or `null` until a graph has been made. */
    val boundToGraph: BackendKind? get() = pinned

    /** Record the backend to use from now on. */
    fun select(backendKind: BackendKind) {
        // Only the selection moves. Pinned keeps the kind the graph was built with, and
        // restartRequiredFor compares against that.
        kind = backendKind
    }

    /**
     * Pin the graph to what the selection holds right now, and return it.
     *
     * There is deliberately no way to set [pinned] to anything but [current].
     */
    fun bindProcessGraph(): BackendKind = current.also { pinned = it }

    /** True when the graph the running process was built against differs from [persisted]. */
    fun restartRequiredFor(persisted: BackendKind): Boolean = backendGraphIsStale(pinned, persisted)

    /**
     * Point the selection at the backend the stored connection names, falling back to the kind of server the stored
     * remote access points at, and report which one was chosen.
     */
    suspend fun seedFrom(prefs: AppPrefs): BackendKind {
        // A read that throws counts as no stored connection, so the remote-access fallback still
        // runs.
        val fromPairing = runCatching { prefs.connection()?.backendKind }.getOrNull()
        if (fromPairing != null) {
            select(fromPairing)
            return fromPairing
        }
        val fromRemoteAccess = runCatching { prefs.remoteAccess()?.serverKind }.getOrNull()
        // A failed read counts as no credential; with neither, fall back to Jellyfin.
        val bound = fromRemoteAccess ?: BackendKind.JELLYFIN
        select(bound)
        return bound
    }
}
