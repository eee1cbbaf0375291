package com.calrolia.tv.setup

/**
 * One library as shown on the confirm screen: the planned row, the name and type as the user left
 * them, and whether it's included at all.
 */
data class ConfirmRow(
    val planned: PlannedLibraryRow,
    /** Editable — where [PlannedLibraryRow.name] is the walk's suggestion, this is what's created. */
    val name: String,
    /** Editable, clamped to [choices] for the folder's content. */
    val type: LibraryTyping.LibraryKind,
    /** Off = this library is not created. */
    val included: Boolean = true,
) {
    /**
     * Both are read through from [planned] and never stored separately, so the folder and path
     * cannot drift from it while the name, type and included flag are edited.
     */
    val folder: SetupFolder get() = planned.folder
    val path: String get() = planned.path

    /** Whether the user has changed anything. */
    val edited: Boolean get() = name != planned.name || type != planned.type || !included

    /** The types this row offers (see [LibraryTyping.choicesFor]). */
    val choices: List<LibraryTyping.LibraryKind> get() = LibraryTyping.choicesFor(folder.dominantClass, planned.type)

    /** The planned row with the edited name and type, or null when the row is switched off. */
    fun approved(): PlannedLibraryRow? = if (!included) null
    else planned.copy(name = name, type = type)
}
