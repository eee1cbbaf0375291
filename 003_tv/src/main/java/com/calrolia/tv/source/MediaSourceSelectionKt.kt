@file:JvmName("MediaSourceSelectionKt")

package com.calrolia.tv.source

/**
 * True when the running process was built against something other than the backend the persisted settings now point at.
 *
 * A process that has built nothing has nothing to be stale against.
 */
internal fun backendGraphIsStale(bound: BackendKind?, persisted: BackendKind): Boolean =
    bound != null && bound != persisted
