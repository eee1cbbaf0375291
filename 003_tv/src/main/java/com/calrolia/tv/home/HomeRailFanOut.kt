package com.calrolia.tv.home

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Fan out [fetch] over [libraries] concurrently and keep each rail's position.
 *
 * Results are awaited in spawn order, so the rails come back in library order
 * no matter which fetch finishes first. A fetch returning `null` drops only
 * that rail.
 */
suspend fun <T, R> fanOutRails(libraries: List<T>, fetch: suspend (T) -> R?): List<R> = coroutineScope {
    // If any fetch throws, the siblings are cancelled and the exception propagates. Only null
    // drops a single rail.
    libraries.map { lib -> async { fetch(lib) } }.awaitAll().filterNotNull()
}
