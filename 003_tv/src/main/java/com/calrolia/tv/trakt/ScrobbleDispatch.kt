package com.calrolia.tv.trakt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Where the playback-driven Trakt writes run. The writes are suspend functions,
 * so something has to launch them. Fire-and-forget: the caller never sees the work.
 */
fun interface ScrobbleDispatch {
    fun submit(write: suspend () -> Unit)

    /**
     * Every write is a separate launch, so writes may overlap and finish in any order. A failure
     * goes to the scope, not the submitter.
     */
    companion object {
        /** Production: runs each write as its own job on [scope]. */
        fun on(scope: CoroutineScope): ScrobbleDispatch = ScrobbleDispatch { write ->
            scope.launch { write() }
        }
    }
}
