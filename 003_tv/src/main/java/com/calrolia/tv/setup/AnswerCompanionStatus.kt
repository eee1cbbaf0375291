package com.calrolia.tv.setup

import kotlin.coroutines.cancellation.CancellationException

/**
 * Asks the companion at [url] for its status; null if it did not answer or the call failed.
 */
suspend fun answerCompanionStatus(lan: CompanionLan, url: String): CompanionStatus? =
    runCatching { lan.status(url) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
