package com.calrolia.tv.player

/** A selectable subtitle track: a stable [id] and a human [label]. */
data class SubtitleChoice(
    val id: String,
    val label: String,
)
