package com.calrolia.tv.migrate

/**
 * Progress of the write loop.
 */
data class MigrationProgress(val done: Int, val total: Int, val title: String)
