package com.calrolia.tv.setup

/**
 * One library the wizard might create, with its resolved [name] and [type], so it
 * can be shown before anything is written.
 */
data class PlannedLibraryRow(
    val folder: SetupFolder,
    val name: String,
    val type: LibraryTyping.LibraryKind,
    val why: String,
) {
    /** The folder path this library will point at. */
    val path: String get() = folder.path

    /**
     * The line shown for this row. Shape: `<folder name> -> "<name>" (<type wire>)`.
     */
    fun render(): String = "${folder.name} -> \"$name\" (${type.wire})"
}
