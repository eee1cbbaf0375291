package com.calrolia.tv.photos

/**
 * The stepper's output: the next state, plus whether the pressed key was actually consumed by the photo
 * viewer itself and whether the whole viewer should exit.
 */
data class PhotoViewerStep(val state: PhotoViewerState, val consumed: Boolean, val exit: Boolean = false)
