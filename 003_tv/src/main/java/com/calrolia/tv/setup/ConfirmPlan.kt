package com.calrolia.tv.setup

/**
 * The confirm screen's whole state: the rows the user may rename or retype, plus everything the
 * screen reports read-only — refused paths, paths the walk skipped, and mounts it couldn't find.
 *
 * Editing goes through the functions below and returns a NEW plan rather than mutating rows, and
 * names stay unique ACROSS the whole batch after every edit.
 */
data class ConfirmPlan(
    val rows: List<ConfirmRow>,
    /** Folders the proposal refused. */
    val refusals: List<PlanRefusalRow> = emptyList(),
    /** Mounts and folders the walk skipped, each with its reason. */
    val skipped: List<SetupSkip> = emptyList(),
    /** Mounts that weren't there at all. */
    val missingMounts: List<String> = emptyList(),
    /** Sum of every mount's [SetupMount.more]. */
    val more: Int = 0,
) {

    /** What actually gets created, in walk order. */
    fun approved(): List<PlannedLibraryRow> = rows.mapNotNull { it.approved() }

    /**
     * False when there are no rows or every row is switched off, so excluded rows never count as
     * work.
     */
    val hasWork: Boolean get() = rows.any { it.included }

    /**
     * Rename one row. The typed name is taken trimmed; a blank one falls back to the suggestion
     * rather than creating a library whose name is nothing.
     */
    fun rename(index: Int, newName: String): ConfirmPlan {
        val typed = newName.trim()
        // Whitespace-only input trims to empty and falls back too, so "  Movies " becomes "Movies"
        // and "   " becomes the walk's suggestion.
        return edit(index) { row -> row.copy(name = typed.ifEmpty { row.planned.name }) }
    }

    /** Retype one row; a type outside the row's choices leaves it unchanged. */
    fun changeType(index: Int, type: LibraryTyping.LibraryKind): ConfirmPlan = edit(index) { row ->
        if (type !in row.choices) row
        else row.copy(type = type)
    }

    fun setIncluded(index: Int, included: Boolean): ConfirmPlan =
        edit(index) { it.copy(included = included) }

    /** Apply [change] to one row, then re-dedupe names so the batch can still be created whole. */
    private fun edit(index: Int, change: (ConfirmRow) -> ConfirmRow): ConfirmPlan {
        // An out-of-range index returns this plan unchanged instead of throwing.
        if (index !in rows.indices) return this
        val edited = rows.toMutableList().also { it[index] = change(it[index]) }
        // Dedupe runs over the whole batch, so renaming or re-including one row can change the
        // name of a different, later row.
        return copy(rows = deduplicate(edited))
    }

    companion object {

        /** Builds the plan from the proposal's libraries and refusals and, when given, the walk's tally. */
        fun from(proposal: LibraryProposal, tally: SetupFolderTally? = null): ConfirmPlan = ConfirmPlan(
            rows = proposal.libraries.map {
                ConfirmRow(planned = it, name = it.name, type = it.type)
            },
            refusals = proposal.refusals,
            skipped = tally?.mounts.orEmpty().flatMap { mount ->
                buildList {
                    // A mount's own skip is listed before the skips of its folders.
                    mount.skipped?.let { add(SetupSkip(mount.mount, it)) }
                    mount.folders.forEach { folder ->
                        folder.skipped?.let { add(SetupSkip(folder.name, it)) }
                    }
                }
            },
            missingMounts = tally?.mounts.orEmpty().filter { !it.exists }.map { it.mount },
            more = tally?.mounts?.sumOf { it.more } ?: 0,
        )

        /** Gives every included row a unique name, compared case-insensitively; excluded rows are left alone. */
        fun deduplicate(rows: List<ConfirmRow>): List<ConfirmRow> {
            val taken = mutableSetOf<String>()
            // Rows are visited in walk order, so when two included names collide the earlier row
            // keeps its name and the later one is changed.
            return rows.map { row ->
                if (!row.included) return@map row
                val unique = LibraryTyping.uniqueName(row.name, row.planned.folder.name, taken)
                // Names are stored lowercased, so "Movies" and "movies" count as the same name.
                taken += unique.lowercase()
                if (unique == row.name) row else row.copy(name = unique)
            }
        }
    }
}
