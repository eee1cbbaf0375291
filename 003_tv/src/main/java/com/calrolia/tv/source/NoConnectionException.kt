package com.calrolia.tv.source

/**
 * Thrown when a call against the active backend is made while no connection exists.
 */
open class NoConnectionException(message: String) : IllegalStateException(message)
