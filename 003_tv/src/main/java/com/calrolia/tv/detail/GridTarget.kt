package com.calrolia.tv.detail

/**
 * A descent target: the cell to move to and the generation captured when the
 * move was scheduled.
 */
data class GridTarget(val index: Int, val generation: Int)
