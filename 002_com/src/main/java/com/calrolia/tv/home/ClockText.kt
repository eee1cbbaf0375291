package com.calrolia.tv.home

/** Home clock text, formatted per platform. */
data class ClockText(val time: String, val amPm: String, val date: String)
