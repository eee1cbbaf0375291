package com.calrolia.tv.source

/**
 * A factory that vends one registered backend's bundle and refuses every other kind.
 */
class SingleBackendFactory(
    private val registered: BackendKind,
    private val bundle: MediaSourceBundle,
) : MediaSourceFactory {
    override fun create(kind: BackendKind): MediaSourceBundle {
        // Any other kind throws IllegalArgumentException, so this bundle is never returned for a
        // different kind.
        require(kind == registered) { "backend $kind is not registered in this build (only $registered is)" }
        return bundle
    }
}
