package com.calrolia.tv.offline

/** Progress callback for subtitle fetches; the byte count is ignored. */
internal suspend fun noOpEpochOutcome(bytes: Long) = Unit
