package com.calrolia.tv.library.admin

import com.calrolia.tv.setup.LibraryTyping
import com.calrolia.tv.setup.LibraryTypingCopy

/**
 * One administered library as the TV renders it. [kind] is the wire kind; [roots] are the
 * library's folders.
 */
data class AdminLibrary(
    val id: String,
    val name: String,
    val kind: String,
    val roots: List<String> = emptyList(),
    /** Whether the library is purchased; purchased libraries can't be changed. */
    val purchased: Boolean = false,
) {
    /** The display label for [kind], falling back to the raw wire value. */
    val kindLabel: String
        get() = LibraryTyping.LibraryKind.fromWire(kind)?.let(LibraryTypingCopy::kindLabel) ?: kind

    /**
     * This is derived from purchased on each read, so no separate flag can drift. A purchased
     * library is never changeable.
     */
    val changeable: Boolean get() = !purchased
}
