package com.calrolia.tv.migrate

/**
 * One row of the matching table: a source item, the target item it matched (if any), how it matched,
 * the [candidates] considered, and [idConflicts] naming any conflicting ids.
 */
data class MatchRow(
    val source: SourceItem,
    val target: TargetItem?,
    val method: MatchMethod,
    val matchedOn: String? = null,
    val candidates: List<TargetItem> = emptyList(),
    val idConflicts: List<String> = emptyList(),
    val unmatchedReason: UnmatchedReason = UnmatchedReason.NOT_APPLICABLE,
) {
    /**
     * Depends only on target being non-null. Method and unmatchedReason are not consulted, so a
     * row with candidates but no target is unmatched.
     */
    val matched: Boolean get() = target != null
    /** More than one distinct candidate item. */
    val ambiguous: Boolean get() = candidates.map { it.id }.distinct().size > 1
    /** Matched target lives in a library whose name differs (ignoring case) from the source's library. */
    val crossedLibraries: Boolean
        get() = target != null && !target.targetLibrary.equals(source.sourceLibrary, ignoreCase = true)
}
