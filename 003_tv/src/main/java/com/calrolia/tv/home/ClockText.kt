package com.calrolia.tv.home

/**
 * A clock reading: the displayed time, its AM/PM marker, and the date line.
 */
data class ClockText(val time: String, val amPm: String, val date: String)
