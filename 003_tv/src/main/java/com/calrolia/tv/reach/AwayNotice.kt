package com.calrolia.tv.reach

/**
 * What the notice says: the hidden libraries, a headline, and where to turn them back on.
 */
data class AwayNotice(
    val hidden: List<SeenLibrary>,
    val headline: String,
    val where: String = "Turn them on at home, in Calrolia's Settings under Watch from anywhere.",
)
