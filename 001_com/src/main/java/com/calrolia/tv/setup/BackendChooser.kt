/*
 * Builds the setup screen's backend picker and the independence disclaimer shown under it.
 * backendRows reads the registered kinds from a RegistryMediaSourceFactory, orders them by
 * BackendKind declaration, and attaches display text. backendChoiceSlotOrNull offers the picker
 * only when at least two kinds are registered. Its choice callback calls onPicked, records the
 * kind in MediaSourceSelection, then calls onChosen. The disclaimer helpers build one sentence
 * from a fixed prefix, an "or"-joined owner list and a period, and independenceOwnerOf parses that
 * shape back so combinedIndependence can merge such sentences.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.MediaSourceFactory
import com.calrolia.tv.source.MediaSourceSelection
import com.calrolia.tv.source.RegistryMediaSourceFactory

/**
 * The backend picker: one card per backend, the first one focused,
 * followed by the merged independence line when any listed backend
 * needs one.
 */
@Composable
fun BackendChooser(backends: List<BackendRow>, onChosen: (BackendKind) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StepBody("Calrolia works with the server software you already run at home. Pick the one you have.")
        // Only index 0 gets autoFocus, so a remote lands on the top card; an empty list shows just
        // the intro and no cards.
        backends.forEachIndexed { index, row ->
            BackendRowCard(
                row = row,
                autoFocus = index == 0,
                onPick = remember(onChosen, row) { { onChosen(row.kind) } },
            )
        }
        // With only Jellyfin listed, disclaimedOwner yields nothing and the footnote is left out.
        backendIndependenceLine(backends)?.let { line ->
            Text(
                text = line,
                color = CalroliaColors.silverDim,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * The independence sentence for a backend, or `null` when the
 * kind needs no disclaimer.
 */
fun backendDisclaimer(kind: BackendKind): String? {
    val owner = disclaimedOwner(kind) ?: return null
    return independenceSentence(listOf(owner))
}

/**
 * Owner names are the ones used in the disclaimer and can differ from backendDisplayName, e.g.
 * EMBY gives "Emby Media" here but "Emby" on its card.
 */
fun disclaimedOwner(kind: BackendKind): String? = when (kind) {
    BackendKind.JELLYFIN -> null
    BackendKind.PLEX -> "Plex"
    BackendKind.EMBY -> "Emby Media"
}

/** The shared sentence template and its split points. */
private const val INDEPENDENCE_PREFIX =
    "Calrolia is an independent third-party app and is not affiliated with, endorsed by, or " +
        "officially supported by "
private const val INDEPENDENCE_SUFFIX = "."

fun independenceSentence(owners: List<String>): String? {
    // Trims, drops blanks and de-duplicates in first-seen order, e.g. [" Plex", "Plex", ""]
    // becomes ["Plex"].
    val names = owners.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    if (names.isEmpty()) return null
    return INDEPENDENCE_PREFIX + joinedWithOr(names) + INDEPENDENCE_SUFFIX
}

/**
 * Examples: [Plex] gives "Plex", [Plex, Emby Media] gives "Plex or Emby Media", and [A, B, C]
 * gives "A, B, or C"; independenceSentence never passes an empty list.
 */
fun joinedWithOr(names: List<String>): String = when (names.size) {
    1 -> names[0]
    2 -> "${names[0]} or ${names[1]}"
    else -> "${names.dropLast(1).joinToString(", ")}, or ${names.last()}"
}

/** The owner inside a sentence this file produced, else null. */
fun independenceOwnerOf(sentence: String): String? {
    // Both ends must match exactly, so edited or translated copy is not treated as one of these
    // sentences.
    if (!sentence.startsWith(INDEPENDENCE_PREFIX) || !sentence.endsWith(INDEPENDENCE_SUFFIX)) {
        return null
    }
    // Returns the owner text whole, so a two-owner sentence yields "Plex or Emby Media" as a
    // single string rather than separate names.
    return sentence
        .substring(INDEPENDENCE_PREFIX.length, sentence.length - INDEPENDENCE_SUFFIX.length)
        .trim()
        .takeIf { it.isNotEmpty() }
}

/**
 * Merge advisory sentences into one line. Sentences built by this
 * file merge their owner sets into a single canonical sentence;
 * anything else passes through untouched rather than risk mangling
 * copy this file did not produce.
 */
fun combinedIndependence(sentences: List<String>): String? {
    val distinct = sentences.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    if (distinct.isEmpty()) return null
    val owners = mutableListOf<String>()
    for (sentence in distinct) {
        // One sentence that does not parse makes the result the space-joined de-duplicated
        // sentences, and no merging is done even for the ones that do parse.
        owners.add(independenceOwnerOf(sentence) ?: return distinct.joinToString(" "))
    }
    // E.g. a Plex sentence plus an Emby Media sentence become one sentence ending "by Plex or Emby
    // Media.".
    return independenceSentence(owners)
}

/**
 * The footnote under the backend list: the merged independence
 * sentence over the listed backends that carry a disclaimer, or
 * `null` when none does.
 */
fun backendIndependenceLine(rows: List<BackendRow>): String? =
    independenceSentence(rows.mapNotNull { disclaimedOwner(it.kind) })

/**
 * The backend chooser slot for setup, or `null` when there are not
 * enough registered backends to offer a choice.
 */
@Composable
fun backendChoiceSlotOrNull(
    factory: MediaSourceFactory,
    onPicked: (BackendKind) -> Unit,
): (@Composable (onChosen: (BackendKind) -> Unit, onSetupChecklist: () -> Unit) -> Unit)? {
    // With fewer than two registered kinds, setup gets no chooser slot.
    if (!shouldOfferBackendChoice(factory)) return null
    // Rows are computed here and captured by the returned lambda, which does not read the factory
    // again.
    val rows = backendRows(factory)
    // The second slot parameter, onSetupChecklist, is ignored.
    return { onChosen, _ ->
        val chosen = remember(onPicked, onChosen) {
            { kind: BackendKind ->
                onPicked(kind)
                MediaSourceSelection.select(kind)
                onChosen(kind)
            }
        }
        BackendChooser(backends = rows, onChosen = chosen)
    }
}

/** The kinds this installed build actually has a factory for. */
fun registeredBackendKinds(factory: MediaSourceFactory): List<BackendKind> =
    backendRows(factory).map { it.kind }

/**
 * A factory that is not a RegistryMediaSourceFactory yields no rows, so this is false.
 */
fun shouldOfferBackendChoice(factory: MediaSourceFactory): Boolean = backendRows(factory).size >= 2

/** One row per registered backend, in [BackendKind] declaration order. */
fun backendRows(factory: MediaSourceFactory): List<BackendRow> {
    // Any other MediaSourceFactory yields an empty list.
    val registered = (factory as? RegistryMediaSourceFactory)?.registered ?: return emptyList()
    // Order follows BackendKind.entries, not the order in which the registry holds the kinds.
    return BackendKind.entries
        .filter { it in registered }
        .map { kind ->
            BackendRow(
                kind = kind,
                name = backendDisplayName(kind),
                detail = when (kind) {
                    // Plex's detail text differs from the other two kinds, which share the same
                    // line.
                    BackendKind.EMBY -> "Your own server, at home and away from home."
                    BackendKind.PLEX -> "Your own server, on your home network."
                    BackendKind.JELLYFIN -> "Your own server, at home and away from home."
                },
            )
        }
}

fun backendDisplayName(kind: BackendKind): String = when (kind) {
    BackendKind.EMBY -> "Emby"
    BackendKind.PLEX -> "Plex"
    BackendKind.JELLYFIN -> "Jellyfin"
}

@Composable
private fun BackendRowCard(row: BackendRow, autoFocus: Boolean, onPick: () -> Unit) {
    // Set by onFocusChanged below and read by the border colour.
    val focused = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    if (autoFocus) {
        // Runs once when the card first composes; runCatching absorbs a failed focus request
        // instead of crashing composition.
        LaunchedEffect(Unit) {
            runCatching { focusRequester.requestFocus() }
        }
    }
    // indication = null removes the press ripple, so the focus border is the only visual feedback.
    val interaction = remember { MutableInteractionSource() }
    // focusRequester and onFocusChanged come before clickable so that they act on the focus target
    // clickable provides.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onFocusChanged { focused.value = it.isFocused }
            .clickable(interactionSource = interaction, indication = null, onClick = onPick)
            .clip(RoundedCornerShape(10.dp))
            .background(CalroliaColors.surface)
            .border(
                2.dp,
                if (focused.value) CalroliaColors.crimsonBright else CalroliaColors.outline,
                RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 24.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The name is clipped to one line and the detail to two, both with an ellipsis.
            Text(
                text = row.name,
                style = MaterialTheme.typography.titleLarge,
                color = CalroliaColors.onInk,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = row.detail,
                style = MaterialTheme.typography.labelMedium,
                color = CalroliaColors.silverDim,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
