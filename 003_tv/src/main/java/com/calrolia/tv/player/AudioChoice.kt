package com.calrolia.tv.player

/** One audio stream a film carries, with the label it is offered under. */
data class AudioChoice(val id: String, val label: String)
