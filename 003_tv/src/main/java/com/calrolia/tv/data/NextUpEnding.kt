/*
 * The possible outcomes at an episode's natural end, as picked by NextUpChain.onNaturalEnd.
 */
package com.calrolia.tv.data

sealed interface NextUpEnding {

    data class Chain(val next: NextEpisode) : NextUpEnding

    data class ChainAfterCard(val next: NextEpisode) : NextUpEnding

    object Leave : NextUpEnding
}
