package com.calrolia.tv.data

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * JVM dispatcher for blocking I/O work.
 */
internal actual val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
