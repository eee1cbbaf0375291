/*
 * The next episode, plus the label and nullable detail that NextUpChain.surfaceAt reads from a
 * prompt.
 */
package com.calrolia.tv.data

data class NextUpPrompt(
    val next: NextEpisode,
    val label: String,
    val detail: String?,
)
