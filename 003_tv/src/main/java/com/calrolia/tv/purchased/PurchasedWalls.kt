package com.calrolia.tv.purchased

import com.calrolia.tv.model.Library
import java.util.Locale

/**
 * The purchased walls: synthetic libraries listing titles bought from other stores,
 * which Calrolia hands to the store's own app for playback.
 */
object PurchasedWalls {

    /**
     * Same value as PurchasedSource.YOUTUBE.cardPrefix.
     */
    const val CARD_PREFIX = "yt:"

    val YOUTUBE_MOVIES = PurchasedWall(
        id = "__yt_movies__",
        source = PurchasedSource.YOUTUBE,
        kind = "movie",
        label = "YouTube Movies",
        collectionType = "movies",
    )

    val YOUTUBE_SHOWS = PurchasedWall(
        id = "__yt_shows__",
        source = PurchasedSource.YOUTUBE,
        kind = "show",
        label = "YouTube Shows",
        collectionType = "tvshows",
    )

    val AMAZON_MOVIES = PurchasedWall(
        id = "__az_movies__",
        source = PurchasedSource.AMAZON,
        kind = "movie",
        label = "Amazon Movies",
        collectionType = "movies",
    )

    val AMAZON_SHOWS = PurchasedWall(
        id = "__az_shows__",
        source = PurchasedSource.AMAZON,
        kind = "show",
        label = "Amazon Shows",
        collectionType = "tvshows",
    )

    /** The four walls, in the order they are offered. */
    val ALL: List<PurchasedWall> = listOf(YOUTUBE_MOVIES, YOUTUBE_SHOWS, AMAZON_MOVIES, AMAZON_SHOWS)

    /** Intent action and category used by the handoff steps. */
    const val ACTION_VIEW = "android.intent.action.VIEW"

    const val CATEGORY_BROWSABLE = "android.intent.category.BROWSABLE"

    const val YOUTUBE_ANDROID_TV_PACKAGE = "com.google.android.youtube.tv"

    const val AMAZON_LIVINGROOM_PACKAGE = "com.amazon.amazonvideo.livingroom"

    const val AMAZON_DEEP_LINK_HOST = "app.primevideo.com"

    /** Keys in a card's provider ids that describe a purchased wall or title. */
    const val PROVIDER_STORE = "CalroliaStore"
    const val PROVIDER_KIND = "CalroliaKind"

    /** When the snapshot was harvested. */
    const val PROVIDER_HARVESTED_ON = "CalroliaHarvestedOn"

    const val PROVIDER_STORE_ID = "CalroliaStoreId"

    /** The link that opens the title in its store's app. */
    const val PROVIDER_WATCH = "CalroliaWatch"

    /** Product names reported by [forbiddenNameHits]. */
    val FORBIDDEN_NAME = Regex("youtube\\s+tv|prime\\s+video|amazon\\s+prime", RegexOption.IGNORE_CASE)

    fun wallFor(source: PurchasedSource, kind: String): PurchasedWall? =
        ALL.firstOrNull { it.source == source && it.kind == kind }

    fun byId(wallId: String): PurchasedWall? =
        ALL.firstOrNull { it.id == wallId }

    fun isWallId(id: String): Boolean =
        byId(id) != null

    /** True for a card inside a purchased wall, recognised by its source's card prefix. */
    fun isPurchasedCardId(id: String): Boolean =
        PurchasedSource.entries.any { id.startsWith(it.cardPrefix) }

    /** Walls that are switched on and have at least one title in the snapshot. */
    fun menuEntries(enabled: Set<String>, snapshot: PurchasedSnapshot?): List<PurchasedWall> =
        ALL.filter { it.id in enabled && (snapshot?.count(it.id) ?: 0) > 0 }

    fun servesCategory(categoryId: String, enabled: Set<String>, snapshot: PurchasedSnapshot?): Boolean =
        menuEntries(enabled, snapshot).any { it.id == categoryId }

    fun isSyntheticCategory(categoryId: String): Boolean =
        isWallId(categoryId)

    /** Upper-cased title with one leading article removed. */
    fun sortKeyOf(title: String): String {
        // Trims first, so leading spaces don't hide an article, and upper-cases with Locale.ROOT
        // so the result doesn't depend on the device language. For example, "  The Matrix" becomes
        // "MATRIX".
        var key = title.trim().uppercase(Locale.ROOT)
        // Only one article is removed. The trailing space keeps words such as "ANTZ" intact, and a
        // bare "A" has no space after trimming, so it stays as it is.
        for (article in arrayOf("THE ", "A ", "AN ")) {
            if (key.startsWith(article)) {
                key = key.removePrefix(article)
                break
            }
        }
        return key
    }

    /** Maps each bucket to the index of the first sort key that falls into it. */
    fun letterIndexOf(sortKeys: List<String>): Map<Char, Int> {
        // Records the first index where each bucket appears, so the keys must already be sorted.
        // Insertion order is kept. For example, ["1917", "ALIEN", "AMELIE", "BRAVE"] gives {'#':0,
        // 'A':1, 'B':3}.
        val buckets = LinkedHashMap<Char, Int>()
        sortKeys.forEachIndexed { index, key ->
            val bucket = bucketOf(key)
            if (bucket !in buckets) buckets[bucket] = index
        }
        return buckets
    }

    /** The first letter or digit, upper-cased; anything outside A-Z goes to '#'. */
    fun bucketOf(sortKey: String): Char {
        // Skips leading punctuation. Digits and letters outside A-Z all fall to '#', and so does
        // an empty key. For example, "'71" goes to '#' and "...ALIEN" goes to 'A'.
        val first = sortKey.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()
        return if (first != null && first in 'A'..'Z') first else '#'
    }

    /**
     * Gives the number of items left from startIndex, never negative. For example, total 25 from
     * 20 gives 5, and total 10 from 12 gives 0.
     */
    fun pageSize(total: Int, startIndex: Int): Int = (total - startIndex).coerceAtLeast(0)

    /**
     * The host equals AMAZON_DEEP_LINK_HOST, and the https scheme lets purchasedTitleOf keep the
     * link.
     */
    fun amazonWatchUrl(asin: String): String = "https://app.primevideo.com/detail?gti=${asin}"

    /** The handoff steps, as data a test can check. */
    fun handoffLadder(
        source: PurchasedSource,
        watchUrl: String,
        shell: HandoffShell = HandoffShell.TELEVISION,
    ): List<HandoffStep> = listOf(
        // First try the store's own app for this shell.
        HandoffStep(ACTION_VIEW, setOf(CATEGORY_BROWSABLE), source.packageFor(shell), watchUrl, newTask = true),
        // Then let the system choose any handler for the link.
        HandoffStep(ACTION_VIEW, setOf(CATEGORY_BROWSABLE), packageName = null, uri = watchUrl, newTask = true),
    )

    /** Case-insensitive lookup of a provider id; blank values count as missing. */
    private fun Map<String, String>.provider(key: String): String? =
        entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value?.trim()?.takeIf { it.isNotEmpty() }

    /** Null means the library is not a purchased wall. */
    fun purchasedLibraryOf(providerIds: Map<String, String>?): PurchasedLibrary? {
        val ids = providerIds ?: return null
        val source = PurchasedSource.byWireId(ids.provider(PROVIDER_STORE)) ?: return null
        // Lower-cased so that "Movie" matches the "movie" wall, because wallFor compares kind
        // exactly.
        val kind = ids.provider(PROVIDER_KIND)?.lowercase() ?: return null
        // An unknown source and kind pair is treated as not a purchased wall.
        val wall = wallFor(source, kind) ?: return null
        return PurchasedLibrary(wall, ids.provider(PROVIDER_HARVESTED_ON))
    }

    /** Null means the card is not a purchased title. */
    fun purchasedTitleOf(providerIds: Map<String, String>?): PurchasedTitle? {
        val ids = providerIds ?: return null
        val source = PurchasedSource.byWireId(ids.provider(PROVIDER_STORE)) ?: return null
        // Only https links are kept as watch links.
        val watch = ids.provider(PROVIDER_WATCH)?.takeIf { it.startsWith("https://") }
        // A missing store id becomes an empty string rather than null.
        return PurchasedTitle(source, ids.provider(PROVIDER_STORE_ID).orEmpty(), watch)
    }

    /** Drops purchased libraries whose wall is switched off; other libraries stay. */
    fun applyOptIn(libraries: List<Library>, enabled: Set<String>): List<Library> =
        libraries.filter { lib -> lib.purchased == null || lib.purchased.wall.id in enabled }

    /** The first server library for each wall, in wall order. */
    fun serverWalls(libraries: List<Library>): List<Library> =
        ALL.mapNotNull { wall -> libraries.firstOrNull { it.purchased?.wall == wall } }

    fun servedByServer(libraries: List<Library>): Boolean =
        libraries.any { it.purchased != null }

    /** Builds a snapshot from the server's walls: harvest dates per source and title counts per wall. */
    fun serverSnapshot(libraries: List<Library>, countOf: (String) -> Int): PurchasedSnapshot {
        val walls = serverWalls(libraries)
        // When both walls of one source carry a date, toMap keeps the later wall's date in ALL
        // order.
        val dates = walls.mapNotNull { lib ->
            lib.purchased?.let { purchased ->
                purchased.harvestedOn?.let { purchased.wall.source.id to it }
            }
        }.toMap()
        // The `!!` always holds, because serverWalls returns only libraries whose purchased wall
        // matched. Counts are keyed by wall id but fetched by the library's own id.
        val counts = walls.associate { it.purchased!!.wall.id to countOf(it.id) }
        return PurchasedSnapshot(dates, counts)
    }

    fun watchActionLabel(source: PurchasedSource): String =
        "Watch on " + source.label

    fun missingClientMessage(source: PurchasedSource, title: String): String =
        "${source.label} isn't installed on this television, so \"$title\" can't be opened from here."

    /**
     * Uses "Any Title" as the sample title in the missing-app messages.
     */
    fun customerFacingCopy(snapshot: PurchasedSnapshot? = null): List<String> =
        ALL.map { it.label } +
            listOfNotNull(snapshotNote(snapshot)) +
            PurchasedSource.entries.map { missingClientMessage(it, "Any Title") } +
            PurchasedSource.entries.map { watchActionLabel(it) } +
            listOf(
                "Films and shows you bought somewhere else appear as their own rows. Turn one off to hide it on this device.",
                "Off hides this row on this device.",
                "Calrolia does not play these - it hands each one to the store's own app, which plays it" +
                    " under the store account that bought it. Turn a switch off and nothing from that" +
                    " store appears anywhere in Calrolia on this device.",
            )

    /** Any forbidden name in [text], empty when it is clean. */
    fun forbiddenNameHits(text: String): List<String> =
        FORBIDDEN_NAME.findAll(text).map { it.value }.toList()

    /** Describes what the snapshot holds and when each store's list was taken; null when there is nothing. */
    fun snapshotNote(snapshot: PurchasedSnapshot?): String? {
        // Returns null both for a null snapshot and for an empty one.
        if (snapshot == null || snapshot.isEmpty) return null
        val walls = ALL.mapNotNull { wall ->
            val n = snapshot.count(wall.id)
            if (n > 0) "$n ${wall.label}" else null
        }
        val sources = PurchasedSource.entries.filter { source ->
            ALL.any { it.source == source && snapshot.count(it.id) > 0 }
        }
        // A source with titles but no harvest date is reported as "an earlier date".
        val dates = sources.map { source ->
            "${source.label} on ${snapshot.dateOf(source) ?: "an earlier date"}"
        }
        // For example: "This list holds 3 YouTube Movies and 2 Amazon Shows, taken YouTube on X
        // and Amazon on an earlier date."
        return "This list holds ${walls.joinToString(" and ")}, taken " +
            "${dates.joinToString(" and ")}. " +
            "It never updates on its own - the stores publish no way to read a purchase list - so anything " +
            "bought since then needs a new list."
    }

    enum class HandoffShell { TELEVISION, PHONE }

    enum class PurchasedSource(
        val id: String,
        val label: String,
        val cardPrefix: String,
        /** The store's app on a television. */
        val clientPackage: String?,
        /** The store's app on a phone. */
        val phonePackage: String?,
    ) {
        YOUTUBE(
            id = "youtube",
            label = "YouTube",
            cardPrefix = "yt:",
            clientPackage = YOUTUBE_ANDROID_TV_PACKAGE,
            phonePackage = "com.google.android.youtube",
        ),
        AMAZON(
            id = "amazon",
            label = "Amazon",
            cardPrefix = "az:",
            clientPackage = AMAZON_LIVINGROOM_PACKAGE,
            phonePackage = "com.amazon.avod.thirdpartyclient",
        );

        /**
         * Returns null when the source has no app recorded for that shell.
         */
        fun packageFor(shell: HandoffShell): String? = when (shell) {
            HandoffShell.TELEVISION -> clientPackage
            HandoffShell.PHONE -> phonePackage
        }

        companion object {
            fun byId(id: String): PurchasedSource? = entries.firstOrNull { it.id == id }

            /** Lenient lookup: trims and lower-cases the id; blank or null gives null. */
            fun byWireId(id: String?): PurchasedSource? {
                // For example, " YouTube " resolves to YOUTUBE, while byId needs the exact
                // lower-case id.
                val wanted = id?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
                return entries.firstOrNull { it.id == wanted }
            }
        }
    }

    data class PurchasedWall(
        val id: String,
        val source: PurchasedSource,
        val kind: String,
        val label: String,
        val collectionType: String,
    )

    /** One intent to try when handing a title to another app. */
    data class HandoffStep(
        val action: String,
        val categories: Set<String>,
        /** Target app; null lets the system choose. */
        val packageName: String?,
        val uri: String,
        val newTask: Boolean,
    )
}
