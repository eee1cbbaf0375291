/*
 * Picks the sidebar row id to select: the remembered id if present, else the first row, or null.
 */
package com.calrolia.tv.home

import com.calrolia.tv.model.Library

object LastLibrary {
    const val SETTLE_MS: Long = 600L

    fun choose(remembered: String?, sidebar: List<Library>): String? =
        remembered?.takeIf { it.isNotBlank() }
            ?.let { id -> sidebar.find { it.id == id }?.id }
            ?: sidebar.firstOrNull()?.id
}
