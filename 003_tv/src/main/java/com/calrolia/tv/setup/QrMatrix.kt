/*
 * Wraps the row-major module array from QrCode.encode, where true means dark.
 */
package com.calrolia.tv.setup

class QrMatrix(val size: Int, private val modules: BooleanArray, val version: Int) {
    /**
     * Coordinates outside the grid read as light instead of throwing.
     */
    operator fun get(x: Int, y: Int): Boolean =
        if (x !in 0 until size || y !in 0 until size) false else modules[y * size + x]

    /** Text rendering ('#' dark, '.' light). */
    fun render(): List<String> = List(size) { y ->
        buildString { for (x in 0 until size) append(if (get(x, y)) '#' else '.') }
    }
}
