package com.calrolia.tv.home

/**
 * Decides when the Home screen commits sidebar focus onto its content: once
 * rows are present and focus has not landed yet.
 */
object HomeFocusLanding {
    /**
     * Whether the sidebar should be committed onto a row on this pass: content
     * must have loaded ([hasRows]) and focus must not have landed yet ([landed]).
     */
    fun shouldLand(landed: Boolean, hasRows: Boolean): Boolean = hasRows && !landed

    /**
     * The next value of the landed flag: set whenever rows are present.
     */
    fun landed(landed: Boolean, hasRows: Boolean): Boolean = hasRows
}
