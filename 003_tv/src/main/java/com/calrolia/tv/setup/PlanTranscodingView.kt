package com.calrolia.tv.setup

/** The transcoding half of the preview: what was found, and the line to show. */
data class PlanTranscodingView(
    val hardware: String,
    val apply: Boolean,
    val why: String,
    /** What the operator reads. */
    val line: String,
)
