package com.calrolia.tv.setup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The connect setup's hook into the host's back handler: the setup installs what back does,
 * and the host calls [back] from its own handler.
 */
class SetupBackGate {
    /** Whether back is taken by the setup; observable state, so the host's handler can follow it. */
    var consumes by mutableStateOf(false)
        private set

    private var handler: (() -> Unit)? = null

    /** Sets what back does, and whether the setup takes it. */
    fun install(consumes: Boolean, handler: () -> Unit) {
        // Replaces any earlier handler and flag, so only the latest install takes effect.
        this.consumes = consumes
        this.handler = handler
    }

    /**
     * Steps the setup back. True when this consumed it; false when no handler is installed or
     * the setup does not take back, leaving it to the host.
     */
    fun back(): Boolean {
        val step = handler ?: return false
        // Back is consumed only when a handler is installed and consumes is true; otherwise the
        // host handles it.
        if (!consumes) return false
        step()
        return true
    }
}
