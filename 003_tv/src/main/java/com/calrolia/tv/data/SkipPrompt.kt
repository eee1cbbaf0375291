package com.calrolia.tv.data

/** An active skip prompt: which segment, what to call it, and where the skip lands. */
data class SkipPrompt(
    val segment: SkipSegment,
    val label: String,
    val resumeMs: Long,
)
