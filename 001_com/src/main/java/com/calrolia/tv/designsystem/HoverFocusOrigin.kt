/*
 * Counts running during blocks; isActive holds while any runs, and finally restores the count on
 * throw.
 */
package com.calrolia.tv.designsystem

object HoverFocusOrigin {
    private var depth = 0
    val isActive: Boolean get() = depth > 0
    fun <T> during(block: () -> T): T {
        depth++
        try {
            return block()
        } finally {
            depth--
        }
    }
}
