package com.calrolia.tv.player

/** Where it stands now that the server has been asked to go and find this one. */
enum class SubtitleFetchOutcome {
    /**
     * Each value needs a branch in SubtitleFetch.message(), whose when is exhaustive.
     */
    ARRIVED,
    STILL_WORKING,
    NOT_ALLOWED,
    FAILED,
}
