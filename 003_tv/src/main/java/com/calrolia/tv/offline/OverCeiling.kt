package com.calrolia.tv.offline

/**
 * Thrown from a transfer's progress callback when the transfer breaks its storage ceiling;
 * [message] is the refusal shown for it.
 */
internal class OverCeiling(override val message: String) : RuntimeException(message)
