package com.calrolia.tv.data

import kotlinx.coroutines.CoroutineDispatcher

/** This machine's name, as the server lists the device. */
internal expect fun deviceName(): String

/** Dispatcher for blocking I/O work. */
internal expect val ioDispatcher: CoroutineDispatcher
