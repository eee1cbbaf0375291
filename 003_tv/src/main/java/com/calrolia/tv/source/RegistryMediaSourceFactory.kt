package com.calrolia.tv.source

/**
 * A [MediaSourceFactory] that hands back the bundle registered in [backends] for a kind, and rejects kinds that
 * are not registered.
 *
 * The set is fixed at construction.
 */
class RegistryMediaSourceFactory(backends: Map<BackendKind, MediaSourceBundle>) : MediaSourceFactory {

    /** A copy of the registry, so later changes to the caller's map do not reach it. */
    private val backends: Map<BackendKind, MediaSourceBundle> = backends.toMap()

    /**
     * The check runs on the private copy, so it holds even if the caller's map changes later.
     */
    init {
        // An empty registry is rejected here rather than at the first ask.
        require(this.backends.isNotEmpty()) { "a media-source registry with no backends can never answer" }
    }

    /** The kinds this registry can create. */
    val registered: Set<BackendKind> get() = backends.keys

    /**
     * An unregistered kind throws IllegalArgumentException naming the registered kinds.
     */
    override fun create(kind: BackendKind): MediaSourceBundle =
        requireNotNull(backends[kind]) {
            "backend $kind is not registered in this build (registered: ${registered.joinToString()})"
        }
}
