/*
 * Defines one private constant, a timeout of 5000 milliseconds.
 */
package com.calrolia.tv.setup

private const val DISCOVERY_TIMEOUT_MS = 5000L
