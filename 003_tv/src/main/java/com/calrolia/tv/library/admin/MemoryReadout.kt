package com.calrolia.tv.library.admin

/**
 * What the server reports about its own memory. A null field means that
 * value was not reported.
 */
data class MemoryReadout(
    val workingSetBytes: Long? = null,
    val heapCommittedBytes: Long? = null,
    val ceilingBytes: Long? = null,
    val usageBytes: Long? = null,
    val threads: Int? = null,
)
