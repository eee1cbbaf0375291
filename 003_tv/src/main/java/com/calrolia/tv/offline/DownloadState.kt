package com.calrolia.tv.offline

/**
 * Where a download stands in the queue. Only [QUEUED] and [RUNNING] items are
 * picked up by [DownloadQueue.next].
 */
enum class DownloadState { QUEUED, RUNNING, PAUSED, COMPLETE, FAILED }
