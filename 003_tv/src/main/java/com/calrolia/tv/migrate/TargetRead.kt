package com.calrolia.tv.migrate

/** One read of the target catalog: its libraries and its items. */
data class TargetRead(val libraries: List<ImportLibrary>, val items: List<TargetItem>)
