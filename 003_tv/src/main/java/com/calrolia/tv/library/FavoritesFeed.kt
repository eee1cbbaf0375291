package com.calrolia.tv.library

import com.calrolia.tv.model.Library

/**
 * The opt-in menu row of the items starred in a source, and the rules for when it is shown,
 * when the source is probed for it, and which category it serves.
 */
object FavoritesFeed {

    /** The menu row's id. */
    const val ID: String = "__favorites__"

    /** The menu row's visible label. */
    const val LABEL: String = "Favorites"

    /** The settings group the switch for this row is listed under. */
    const val SETTINGS_GROUP: String = "Extra menu rows"

    /** The source name [settingsNote] uses when none is given. */
    const val DEFAULT_SOURCE_NAME: String = "Jellyfin"

    /** The collection type carried on the synthetic [ROW]. */
    const val COLLECTION_TYPE: String = "favorites"

    /** The least time between two probes of a source. */
    const val PROBE_INTERVAL_MS: Long = 30_000L

    /** The synthetic menu entry: the reserved [ID], the visible [LABEL] and [COLLECTION_TYPE]. */
    val ROW = Library(ID, LABEL, COLLECTION_TYPE)

    /**
     * Whether the row is offered: it is switched on and the source is known to have favorites.
     */
    fun showsRow(enabled: Boolean, nonEmpty: Boolean?): Boolean =
        enabled && nonEmpty == true

    /** The menu entry when the row is offered, or null when it is not. */
    fun menuRow(enabled: Boolean, nonEmpty: Boolean?): Library? =
        if (showsRow(enabled, nonEmpty)) ROW else null

    /**
     * Whether to probe a source for favorites: only while the row is switched on, not already
     * known to be non-empty, once libraries are known, and when [sinceLastProbeMs] - the time
     * since the last probe, or null for the first - is at least [PROBE_INTERVAL_MS].
     */
    fun shouldProbe(
        enabled: Boolean,
        nonEmpty: Boolean?,
        librariesKnown: Boolean,
        sinceLastProbeMs: Long?,
    ): Boolean =
        enabled &&
            nonEmpty != true &&
            librariesKnown &&
            (sinceLastProbeMs == null || sinceLastProbeMs >= PROBE_INTERVAL_MS)

    /** Whether [categoryId] is the synthetic favorites category. */
    fun isSyntheticCategory(categoryId: String): Boolean = categoryId == ID

    /** Whether the synthetic category is served: only when the row is switched on. */
    fun servesCategory(categoryId: String, enabled: Boolean): Boolean =
        enabled && isSyntheticCategory(categoryId)

    /** The settings note for the row, naming the source it reads from. */
    fun settingsNote(sourceName: String = DEFAULT_SOURCE_NAME): String =
        "Favorites are the items you starred in $sourceName - all of them, from every library, " +
            "in one row. Star them in $sourceName's own app; Calrolia only shows them. Leave this " +
            "off and no such row appears anywhere in Calrolia. Turned on, the row appears once " +
            "there is something in it, so it stays away while you have starred nothing - and " +
            "while you are watching away from home, where Calrolia signs in with a separate " +
            "account that has no stars of its own."
}
