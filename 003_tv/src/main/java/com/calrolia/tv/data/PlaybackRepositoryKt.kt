package com.calrolia.tv.data

/** Subtitle index value meaning no subtitles. */
const val NO_SUBTITLES = -1
