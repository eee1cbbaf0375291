package com.calrolia.tv.migrate

/**
 * Matches source items to target items. Pure - all the logic here is keyed off data,
 * so it's unit-testable without a server.
 *
 * Provider IDs are tried in the order of [providers]; when none of them hits, the file's
 * basename is used instead.
 */
class Matcher(
    targets: List<TargetItem>,
    private val providers: List<String> = DEFAULT_PROVIDERS,
) {
    val targetCount: Int = targets.size

    /** "provider:value" key, lowercased -> target items. */
    private val byProviderId: Map<String, MutableList<TargetItem>> = buildMap {
        for (t in targets) {
            for (p in providers) {
                val v = idOf(t.externalIds, p) ?: continue
                // A target carrying several provider IDs is indexed under each one, and a key
                // shared by several targets keeps all of them in target order.
                getOrPut(idKey(p, v)) { mutableListOf() }.add(t)
            }
        }
    }

    private val byBasename: Map<String, MutableList<TargetItem>> = buildMap {
        for (t in targets) {
            val b = MediaPaths.basenameKey(t.filePath) ?: continue
            getOrPut(b) { mutableListOf() }.add(t)
        }
    }

    fun match(source: SourceItem): MatchRow {
        for (p in providers) {
            val v = idOf(source.externalIds, p) ?: continue
            // idKey trims and lowercases, so provider "IMDB" with value " Tt01 " and provider
            // "imdb" with value "tt01" both look up "imdb:tt01".
            val hits = byProviderId[idKey(p, v)].orEmpty()
            if (hits.isNotEmpty()) {
                // Providers whose IDs disagree between the two sides are listed as conflicts.
                val conflicts = providers.mapNotNull { q ->
                    val sv = idOf(source.externalIds, q)
                    // Conflicts are checked against the first hit only; other candidates are never
                    // compared.
                    val hv = idOf(hits.first().externalIds, q)
                    // A provider missing or blank on either side never counts as a conflict.
                    if (sv != null && hv != null && !sv.trim().equals(hv.trim(), ignoreCase = true)) {
                        "$q: source=$sv target=$hv"
                    } else null
                }
                // Earlier providers win even when a later provider would point at a different
                // target.
                return MatchRow(source, hits.first(), MatchMethod.PROVIDER_GUID,
                    matchedOn = idKey(p, v), candidates = hits, idConflicts = conflicts)
            }
        }
        // The filename is tried only when no provider ID found any target.
        val basename = MediaPaths.basenameKey(source.filePath)
        if (basename != null) {
            val hits = byBasename[basename].orEmpty()
            if (hits.isNotEmpty()) {
                return MatchRow(source, hits.first(), MatchMethod.FILENAME,
                    matchedOn = MediaPaths.basename(source.filePath), candidates = hits)
            }
        }
        // Order matters: with no IDs and no filename the reason is NOTHING_TO_MATCH_ON, even for a
        // source flagged unmatched. IDs that are all blank still leave the map non-empty, so they
        // fall to the last case.
        val reason = when {
            source.externalIds.isEmpty() && basename == null -> UnmatchedReason.NOTHING_TO_MATCH_ON
            source.isUnmatched || source.externalIds.isEmpty() -> UnmatchedReason.SOURCE_HAS_NO_METADATA
            else -> UnmatchedReason.IDS_PRESENT_BUT_ABSENT_FROM_TARGET
        }
        return MatchRow(source, null, MatchMethod.NONE, unmatchedReason = reason)
    }

    fun matchAll(sources: List<SourceItem>): List<MatchRow> = sources.map(::match)

    companion object {
        val DEFAULT_PROVIDERS = listOf("imdb", "tmdb", "tvdb", "anidb")

        /** The non-blank ID for [provider], looked up case-insensitively. */
        internal fun idOf(ids: Map<String, String>, provider: String): String? =
            ids.entries.firstOrNull { it.key.equals(provider, ignoreCase = true) }
                ?.value?.takeIf { it.isNotBlank() }

        internal fun idKey(provider: String, value: String): String =
            "${provider.lowercase()}:${value.trim().lowercase()}"
    }
}
