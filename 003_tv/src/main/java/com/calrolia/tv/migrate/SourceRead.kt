package com.calrolia.tv.migrate

/** A source read: libraries and their items. */
data class SourceRead(
    val libraries: List<ImportLibrary>,
    val items: List<SourceItem>,
)
