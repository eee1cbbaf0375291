package com.calrolia.tv.data

/** A skippable stretch of the timeline. */
enum class SkipKind { INTRO, CREDITS }
