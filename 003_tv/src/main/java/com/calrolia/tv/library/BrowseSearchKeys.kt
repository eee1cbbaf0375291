package com.calrolia.tv.library

import androidx.compose.ui.input.key.Key

/**
 * The keys a browse handles itself when deciding whether a press seeds, opens or
 * leaves its search field.
 */
object BrowseSearchKeys {

    /** The character that opens the search empty. */
    const val SLASH = '/'

    /**
     * The character that seeds a search, but only for a bare letter or digit in
     * the Basic Multilingual Plane. A key with modifiers is never a seed.
     *
     * Null means the press seeds nothing.
     */
    fun seedCharacter(codePoint: Int, ctrl: Boolean, alt: Boolean, meta: Boolean): Char? {
        // Any of Ctrl, Alt or Meta means the press is a shortcut, never a seed.
        if (ctrl || alt || meta) return null
        // Zero carries no character, and anything above 0xFFFF would be cut short by toChar():
        // 0x1F600 would become 0xF600.
        if (codePoint !in 1..0xFFFF) return null
        // Spaces and punctuation, '/' included, seed nothing. A bare '/' is handled by opensEmpty
        // instead.
        return codePoint.toChar().takeIf { it.isLetterOrDigit() }
    }

    /**
     * Whether a bare press of [SLASH] opens the search bar empty instead of
     * seeding it.
     */
    fun opensEmpty(codePoint: Int, ctrl: Boolean, alt: Boolean, meta: Boolean): Boolean =
        !ctrl && !alt && !meta && codePoint in 1..0xFFFF && codePoint.toChar() == SLASH

    /** Whether a press moves from the chips into the field: Tab without Shift. */
    fun movesToField(key: Key, shift: Boolean): Boolean = key == Key.Tab && !shift

    /** Whether a press moves from the field back out: Tab, with or without Shift. */
    fun movesOffField(key: Key): Boolean = key == Key.Tab

    /** Whether a Shift-Tab off the field is swallowed instead of moving focus on. */
    fun swallowedOffField(key: Key, shift: Boolean): Boolean = key == Key.Tab && shift
}
