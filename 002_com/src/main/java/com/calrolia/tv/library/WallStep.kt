package com.calrolia.tv.library

/**
 * A grid step on the wall.
 * - [index] is the focus target.
 * - [snapTop] is whether the scroll may sit at the content top.
 */
internal data class WallStep(val index: Int, val gen: Int, val snapTop: Boolean)
