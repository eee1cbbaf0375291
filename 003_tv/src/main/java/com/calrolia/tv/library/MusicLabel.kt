package com.calrolia.tv.library

import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.PlayableMedia

object MusicLabel {
    /** Label used when neither the disk nor the metadata gives a name. */
    const val UNKNOWN = "Unknown"

    /** Whether items of this kind are labelled by their name on disk. */
    fun isDiskNamed(itemType: String?): Boolean =
        PlayableMedia.normalizeKind(itemType) in DISK_NAMED_KINDS

    /** Whether any of [itemTypes] is a disk-named kind. */
    fun holdsDiskNamed(itemTypes: List<String?>): Boolean = itemTypes.any { isDiskNamed(it) }

    /**
     * The label for a media item.
     *
     * Kinds outside [DISK_NAMED_KINDS] keep [name]. Disk-named kinds use their name on disk,
     * with the extension stripped for [file-backed](FILE_BACKED_KINDS) kinds. Without a usable
     * path the label is composed from artist, title and year, falling back to [name] and
     * finally [UNKNOWN].
     */
    fun compute(
        itemType: String?,
        path: String?,
        name: String,
        artist: String?,
        year: Int?
    ): String {
        val kind = PlayableMedia.normalizeKind(itemType)
        // Other kinds keep name as given, even blank; the Unknown fallback applies only to
        // disk-named kinds.
        if (kind !in DISK_NAMED_KINDS) return name
        // A usable path wins over metadata: AUDIO at "/m/Song.flac" gives "Song", whatever artist
        // or title say.
        return diskName(path, stripExtension = kind in FILE_BACKED_KINDS)
            ?: composed(kind, name, artist, year)
                .ifBlank { name }
                .ifBlank { UNKNOWN }
    }

    /**
     * "artist - title" (or whichever of the two is present); kinds other than tracks get the
     * year appended in parentheses.
     */
    private fun composed(kind: String?, name: String, artist: String?, year: Int?): String {
        val who = artist.orEmpty().trim()
        val what = name.trim()
        val head = when {
            who.isEmpty() -> what
            what.isEmpty() -> who
            else -> "$who - $what"
        }
        if (kind == "AUDIO") return head
        // A year alone would give " (1999)", which is not blank and would block the name and
        // Unknown fallbacks.
        return year?.takeIf { head.isNotEmpty() }?.let { "$head ($it)" } ?: head
    }

    /** The label for a card. */
    fun of(card: MediaCard): String =
        compute(card.itemType, card.path, card.title, card.music?.artist, card.year)

    /** The same label for a detail. */
    fun of(detail: MediaDetail): String =
        compute(detail.itemType, detail.path, detail.title, detail.music?.artist, detail.year)

    /**
     * The last segment of [path], ignoring trailing `/` or `\` separators, optionally with its
     * extension removed. Returns null for an empty path or a drive root.
     */
    fun diskName(path: String?, stripExtension: Boolean): String? = path
        ?.trim()
        ?.trimEnd('/', '\\')
        ?.substringAfterLast('/')
        ?.substringAfterLast('\\')
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.takeUnless { it.endsWith(':') }            // volume root "D:/" leaves `D:` - the drive, not the name
        ?.let { if (stripExtension) withoutExtension(it) else it }
        ?.takeIf(String::isNotBlank)

    private fun withoutExtension(name: String): String {
        val dot = name.lastIndexOf('.')
        // A leading dot, as in ".hidden", marks no extension, so the name stays whole.
        if (dot <= 0) return name
        val extension = name.substring(dot + 1)
        // Only a short alphanumeric tail containing at least one letter counts as an extension.
        val looksLikeExtension = extension.isNotEmpty() && extension.length <= MAX_EXTENSION &&
            extension.all { it.isLetterOrDigit() } && extension.any { it.isLetter() }
        // "Live.2019" keeps its tail (no letter), "song.mp3" becomes "song"; a blank stem keeps
        // the full name.
        return if (looksLikeExtension) name.substring(0, dot).ifBlank { name } else name
    }

    /** Disk-named kinds whose path points at a file, so its extension is stripped. */
    private val FILE_BACKED_KINDS: Set<String> = setOf("AUDIO", PLAYLIST_KIND)

    /** Kinds labelled by their name on disk. */
    private val DISK_NAMED_KINDS: Set<String> = setOf(
        "AUDIO",
        "MUSICALBUM",
        "MUSICARTIST",
        "MUSICGENRE",
        PLAYLIST_KIND
    )

    /**
     * A const is inlined, so the sets above already see this value despite coming later.
     */
    private const val PLAYLIST_KIND = "PLAYLIST"

    /** The breadcrumb for an item: a playlist shows its enclosing folder, other kinds none. */
    fun parentCrumb(itemType: String?, path: String?): String? =
        if (PlayableMedia.normalizeKind(itemType) == PLAYLIST_KIND) parentName(path) else null

    /** [parentCrumb] keyed on a card rather than raw fields. */
    fun parentCrumb(card: MediaCard): String? = parentCrumb(card.itemType, card.path)

    /** The container folder's own name: one level above the segment [diskName] takes. */
    fun parentName(path: String?): String? {
        val trimmed = path?.trim()?.trimEnd('/', '\\')?.takeIf(String::isNotEmpty) ?: return null
        val separator = maxOf(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'))
        // No separator, or only a leading one as in "/list.m3u", leaves no parent folder to name.
        if (separator <= 0) return null
        // "/music/Mix/list.m3u" gives "Mix"; "D:/list.m3u" gives null, since diskName rejects the
        // drive.
        return diskName(trimmed.substring(0, separator), false)
    }

    /**
     * Sorts [items] by label case-insensitively, then by the exact label, then by id, so the
     * order is total. [descending] reverses the whole order.
     */
    fun <T> ordered(
        items: List<T>,
        descending: Boolean,
        label: (T) -> String,
        id: (T) -> String,
    ): List<T> {
        val alphabetical = compareBy<T>(
            { sortKey(label(it)) }, // the name, whatever its case
            { label(it) }, // twins that agree on the key cannot tell a lowercase a from an uppercase A: their case does
            { id(it) }, // and past the case, each twin has its own place
        )
        // Reversing the full comparator also reverses the id tiebreak, keeping descending order
        // total.
        return items.sortedWith(if (descending) alphabetical.reversed() else alphabetical)
    }

    /**
     * The A-Z rail's band for [label]: its first letter or digit, upper-cased; anything
     * outside A-Z falls into [NON_LETTER_BUCKET].
     */
    fun letterOf(label: String): Char {
        // Digits and letters outside A-Z, such as "É", land in the '#' band.
        val alphanumeric = label.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()
        return if (alphanumeric != null && alphanumeric in 'A'..'Z') alphanumeric else NON_LETTER_BUCKET
    }

    /** Band -> index of the first label in [orderedLabels] carrying it. */
    fun letterIndex(orderedLabels: List<String>): Map<Char, Int> {
        val index = mutableMapOf<Char, Int>()
        // getOrPut keeps the first offset, so a band points at its earliest label; absent bands
        // have no key.
        orderedLabels.forEachIndexed { offset, label -> index.getOrPut(letterOf(label)) { offset } }
        return index
    }

    /**
     * Whether [label] or [tagTitle] contains [term], ignoring case. A blank term matches
     * everything.
     */
    fun matches(label: String, tagTitle: String, term: String): Boolean {
        val needle = term.trim()
        if (needle.isEmpty()) return true
        return label.contains(needle, ignoreCase = true) || tagTitle.contains(needle, ignoreCase = true)
    }

    /**
     * Server hits first, then the shelf items the server did not return that match [term].
     * A blank term returns the server hits alone.
     */
    fun searchUnion(serverHits: List<MediaCard>, shelf: List<MediaCard>, term: String): List<MediaCard> {
        if (term.isBlank()) return serverHits
        // Shelf items are dropped only by id, so server order and server hits stay untouched.
        val served = serverHits.mapTo(HashSet()) { it.id }
        return serverHits + shelf.filter { it.id !in served && matches(it.displayLabel, it.title, term) }
    }

    /** Trimmed, lower-cased label used as the primary sort key. */
    private fun sortKey(label: String): String = label.trim().lowercase()

    /**
     * "flac" fits; a longer tail such as "backup" stays part of the name.
     */
    private const val MAX_EXTENSION = 5

    private const val NON_LETTER_BUCKET = '#'
}
