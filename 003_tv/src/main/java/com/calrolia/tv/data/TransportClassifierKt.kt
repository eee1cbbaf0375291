@file:JvmName("TransportClassifierKt")

package com.calrolia.tv.data

/** Concurrent streams allowed over a remote link. */
const val REMOTE_CONCURRENT_STREAMS: Int = 1
