package com.calrolia.tv.reach

import com.calrolia.tv.data.Transport
import com.calrolia.tv.designsystem.isSyntheticMenuType
import com.calrolia.tv.model.Library

import java.util.Locale

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** How many names are written out before the rest collapse into a count. */
private const val MAX_NAMED = 4

/** Decodes the app's local seen-set rows. Tolerant of any future field additions. */
private val awayJson = Json { ignoreUnknownKeys = true }

/** Case-insensitive identity of one seen library, normalised only for comparison. */
internal val SeenLibrary.key: String
    get() = name.trim().lowercase(Locale.ROOT)

/**
 * The seen-set snapshot of the server's user-facing libraries, in the order given. Synthetic
 * menu types are not selectable collections and are excluded; names are kept verbatim except
 * trimmed, and de-duplicated case-insensitively so "TV Shows" and "TV shows" count as one.
 */
internal fun seenLibrariesOf(libraries: List<Library>): List<SeenLibrary> =
    libraries.asSequence()
        .filterNot { isSyntheticMenuType(it.collectionType) }
        .map { SeenLibrary(it.name.trim(), it.collectionType) }
        .filter { it.name.isNotBlank() }
        .distinctBy { it.key }
        .toList()

/**
 * The libraries the device has seen on the LAN that are absent from [reachableNow]. The seen set
 * is the authority for what exists: reachable-now libraries are matched by normalised name, and
 * anything previously seen but not reachable counts as hidden.
 */
internal fun hiddenAwayLibraries(
    seenOnLan: List<SeenLibrary>,
    reachableNow: List<SeenLibrary>,
): List<SeenLibrary> {
    if (seenOnLan.isEmpty()) return emptyList()
    // Matching uses the trimmed, lowercased key, so a seen "Movies" and a reachable " movies"
    // count as one library and it is not hidden.
    val reachable = reachableNow.map { it.key }.toSet()
    return seenOnLan.filterNot { it.key in reachable }
}

/**
 * The quiet-note headline for [hidden], or null when nothing is hidden. Up to five names are
 * listed; past five, the rest collapse into a count ("… and 2 more").
 */
internal fun hiddenAwayHeadline(hidden: List<SeenLibrary>): String? {
    if (hidden.isEmpty()) return null
    val names = hidden.map { it.name }
    // Plural whenever more than one name is listed. Six names give "A, B, C, D, and 2 more are on
    // your home network only."
    val verb = if (names.size == 1) "is" else "are"
    return "${namedLibraryList(names)} $verb on your home network only."
}

/** Up to five names written out; more than five become the first four and a count of "more". */
internal fun namedLibraryList(names: List<String>): String =
    if (names.size <= MAX_NAMED + 1) joinNames(names)
    else joinNames(names.take(MAX_NAMED) + "${names.size - MAX_NAMED} more")

/** Joins names as prose: "A", "A and B", "A, B, and C". */
private fun joinNames(names: List<String>): String =
    when (names.size) {
        // hiddenAwayHeadline never passes an empty list.
        0 -> ""
        1 -> names[0]
        2 -> "${names[0]} and ${names[1]}"
        else -> names.dropLast(1).joinToString(", ") + ", and " + names.last()
    }

/**
 * Where a manage-from-home opt-out is reversed: abroad you cannot toggle, so the copy points at
 * the place where the flip actually happens — on a screen at home.
 */
const val AWAY_NOTICE_WHERE = "Turn them on at home, in Tellwood's Settings under Watch from anywhere."

/**
 * The away notice to show from the last surfaced per-library rows, or null when it has nothing
 * honest to say. Never shows at home, when nothing is reachable yet, when dismissed, or before
 * any library has ever been seen on the LAN.
 */
internal fun awayNoticeOrNull(
    transport: Transport,
    seenOnLan: List<SeenLibrary>,
    reachableNow: List<SeenLibrary>,
    dismissed: Boolean,
): AwayNotice? {
    if (transport != Transport.REMOTE) return null
    if (dismissed) return null
    // With no reachable rows yet, every seen library would look hidden; waiting avoids naming them
    // all.
    if (seenOnLan.isEmpty() || reachableNow.isEmpty()) return null
    val hidden = hiddenAwayLibraries(seenOnLan, reachableNow)
    val headline = hiddenAwayHeadline(hidden) ?: return null
    return AwayNotice(hidden, headline)
}

internal fun encodeSeenLibraries(libraries: List<SeenLibrary>): String =
    awayJson.encodeToString(ListSerializer(SeenLibrary.serializer()), libraries)

/**
 * Decodes a stored seen-set blob. A malformed value yields an empty set rather than throwing,
 * and entries with a blank name are dropped.
 */
internal fun decodeSeenLibraries(stored: String?): List<SeenLibrary> {
    // A null or whitespace-only blob reads as an empty seen set.
    val text = stored?.trim().orEmpty()
    if (text.isEmpty()) return emptyList()
    // Any failure while decoding, not only malformed JSON, falls back to an empty seen set.
    val decoded = runCatching {
        awayJson.decodeFromString(ListSerializer(SeenLibrary.serializer()), text)
    }.getOrDefault(emptyList<SeenLibrary>())
    // Blank names are dropped as seenLibrariesOf drops them, so stored and fresh sets follow the
    // same rule.
    return decoded.filter { it.name.isNotBlank() }
}
