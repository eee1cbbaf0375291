package com.calrolia.tv.setup

/**
 * Asks the companion at [url] for its status; null if it did not answer or the call failed.
 */
suspend fun answerCompanionStatus(lan: CompanionLan, url: String): CompanionStatus? =
    runCatching { lan.status(url) }.getOrNull()
