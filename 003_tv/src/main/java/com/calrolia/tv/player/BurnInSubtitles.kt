package com.calrolia.tv.player

import com.calrolia.tv.data.PlaybackTarget

/**
 * Burn-in subtitles: the id vocabulary and the decision of what a subtitle press does.
 *
 * A text subtitle is drawn by the player. A burned-in subtitle is put into the picture by
 * the server, so it is addressed by a different id and choosing one needs the server.
 */

/**
 * The prefix of the id a burned-in subtitle is addressed by, followed by its server index.
 */
const val BURN_IN_ID_PREFIX = "burn:"

/**
 * The server index of a burn-in choice, from that choice's id; null for every other kind
 * of row.
 */
fun burnInIndexOf(choiceId: String?): Int? =
    choiceId?.takeIf { it.startsWith(BURN_IN_ID_PREFIX) }?.removePrefix(BURN_IN_ID_PREFIX)?.toIntOrNull()

/**
 * The id of the subtitle that is actually showing: the burned-in one when there is one,
 * otherwise [selectedSubId].
 */
fun activeSubtitleId(target: PlaybackTarget, selectedSubId: String?): String? =
    target.burnedInSubtitleIndex?.let { "$BURN_IN_ID_PREFIX$it" } ?: selectedSubId

/**
 * The burn-in rows for the subtitle menu, one per burn-in subtitle of [target].
 */
fun burnInSubtitleChoices(target: PlaybackTarget): List<SubtitleChoice> =
    target.burnInSubtitles.map { SubtitleChoice("$BURN_IN_ID_PREFIX${it.serverIndex}", it.label + " (burned in)") }

/**
 * What a press on a subtitle row does. [choiceId] is a text subtitle id, a burn-in id,
 * or null for subtitles off.
 */
fun subtitlePress(target: PlaybackTarget, choiceId: String?): SubtitlePress {
    // "burn:3" gives 3; any other id gives null.
    val burnIn = burnInIndexOf(choiceId)
    // A burn-in id is never passed on as a text subtitle id.
    val text = if (burnIn == null) choiceId else null
    // Choosing a burn-in, or leaving one that is currently burned in, needs the server.
    return if (burnIn != null || target.burnedInSubtitleIndex != null) {
        // The selection carries both, so moving from a burn-in to a text subtitle or to off sends
        // a null burn-in index.
        SubtitlePress.AskTheServer(SubtitleSelection(burnIn, text))
    } else {
        // With nothing burned in, a null id turns subtitles off without the server.
        SubtitlePress.DrawItHere(text)
    }
}
