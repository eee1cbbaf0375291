/*
 * Gives callers a DeviceClock without them naming its implementation.
 */
package com.calrolia.tv.library.admin

fun deviceClock(): DeviceClock = SystemDeviceClock
