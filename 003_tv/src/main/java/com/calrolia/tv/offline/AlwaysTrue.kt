/*
 * Supplies a suspending check that returns true on every call and does nothing else.
 */
package com.calrolia.tv.offline

internal suspend fun alwaysTrue(): Boolean = true
