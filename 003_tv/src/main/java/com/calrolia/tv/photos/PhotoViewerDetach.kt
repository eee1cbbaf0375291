package com.calrolia.tv.photos

import androidx.compose.runtime.DisposableEffectResult

/** Detaches the viewer commands when the effect leaves the composition. */
private class PhotoViewerDetach(private val commands: PhotoViewerCommands?) : DisposableEffectResult {
    /**
     * With no commands there is nothing to detach, so disposal does nothing.
     */
    override fun dispose() { commands?.detach() }
}
