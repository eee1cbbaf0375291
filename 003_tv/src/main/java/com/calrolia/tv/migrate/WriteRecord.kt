package com.calrolia.tv.migrate

data class WriteRecord(
    val plan: WatchPlan,
    val outcome: WriteOutcome,
    /** The error message on a failed write. */
    val error: String? = null,
) {
    /**
     * Both are read through plan on every access and are not stored in the record.
     */
    val title: String get() = plan.match.source.title
    val targetId: String? get() = plan.targetId
}
