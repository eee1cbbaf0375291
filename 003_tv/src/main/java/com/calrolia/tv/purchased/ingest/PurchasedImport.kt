package com.calrolia.tv.purchased.ingest

import java.util.Locale

/**
 * The gate between what the readers found and `catalog.json`.
 *
 * Everything before this point only ever speaks of CANDIDATES — things that
 * MIGHT belong in the catalog. Only the objects defined here cross the gate.
 *
 * Pure, immutable data. No `import android.*`. No file IO. No network.
 */
object PurchasedImport {

    // ── Source tokens — lowercase, inside catalog.json ──

    const val SOURCE_YOUTUBE = "youtube"
    const val SOURCE_AMAZON = "amazon"

    // ── Media kind — lowercase, inside catalog.json, emitted as `kind` ──

    const val KIND_MOVIE = "movie"
    const val KIND_SHOW = "show"

    // ── catalog.json schema ──

    const val SCHEMA_VERSION = 1

    const val K_SCHEMA_VERSION = "schemaVersion"
    const val K_GENERATED_AT = "generatedAt"
    const val K_SOURCES = "sources"
    const val K_ID = "id"
    const val K_HARVESTED_ON = "harvestedOn"
    const val K_ITEMS = "items"
    const val K_SOURCE = "source"
    const val K_KIND = "kind"
    const val K_TITLE = "title"
    const val K_WATCH_URL = "watchUrl"

    // Which of these keys an entry carries is keyed off whether the
    // CANDIDATE had a storeId.
    const val K_ASIN = "asin"
    const val K_LOCAL_ID = "localId"

    /**
     * One candidate with the human's ruling applied. Malformed and left-out
     * candidates and those without a title stay out; a ruling in beats the
     * reader's own verdict; anything else not included is waiting on the user.
     */
    fun resolve(plan: Plan, choices: Choices = Choices.NONE): List<Resolved> = plan.candidates.map { c ->
        val title = titleFor(c, choices)
        val kind = kindFor(c, choices)
        // Order matters: malformed always stays out, even if ruled in; leaving it out beats ruling
        // it in; a blank resolved title beats ruling in. Only then does a ruling in override the
        // reader's EXCLUDED or NEEDS_* verdict.
        val (included, reason) = when {
            c.verdict == Verdict.MALFORMED -> false to c.note
            c.key in choices.exclude -> false to "you left it out"
            // This checks the resolved title, so a title typed in review lets a NEEDS_TITLE
            // candidate through.
            title.isBlank() -> false to "no title - your export does not carry one, and Calrolia will not invent one"
            c.key in choices.include -> true to "you ruled it in"
            c.verdict == Verdict.INCLUDED -> true to c.note
            else -> false to (if (c.verdict == Verdict.EXCLUDED) c.note else "waiting on you")
        }
        Resolved(c, title, kind, included, reason)
    }

    /** The outcomes a reader can give a candidate. */
    enum class Verdict { INCLUDED, EXCLUDED, NEEDS_RULING, NEEDS_TITLE, MALFORMED }

    /**
     * One thing a reader found. It is only a candidate.
     */
    data class Candidate(
        val key: String,
        val source: String,
        val kind: String,
        val title: String,
        val storeId: String?,
        val acquiredOn: String?,
        val verdict: Verdict,
        val rule: String,
        val note: String,
        val rows: Int = 1
    )

    /** One `sources[]` stamp — an id and a date, nothing else. */
    data class SourceStamp(val id: String, val harvestedOn: String)

    /**
     * What will go in, what needs a ruling, and what will not.
     *
     * [skipped] lists what the readers skipped; every fact that did come out
     * is in [candidates].
     */
    data class Plan(
        val candidates: List<Candidate>,
        val sources: List<SourceStamp>,
        val skipped: List<String> = emptyList()
    ) {
        fun of(verdict: Verdict): List<Candidate> = candidates.filter { it.verdict == verdict }

        /** Both kinds of judgement the batch has to hear from a human. */
        val needsYou: List<Candidate> get() = of(Verdict.NEEDS_RULING) + of(Verdict.NEEDS_TITLE)
    }

    /**
     * Everything the reader entered in review, keyed by [Candidate.key].
     *
     * [titles] carries the titles the reader declared.
     *
     * [kinds] is how they say what KIND the item is; only [KIND_MOVIE] and
     * [KIND_SHOW] are honoured.
     */
    data class Choices(
        val include: Set<String> = emptySet(),
        val exclude: Set<String> = emptySet(),
        val titles: Map<String, String> = emptyMap(),
        val kinds: Map<String, String> = emptyMap()
    ) { companion object { val NONE = Choices() } }

    /**
     * One candidate with the human's ruling applied — what the summary counts
     * and what the catalog carries.
     *
     * [kind] is the one the catalog will carry: a ruling the reader made, else
     * what a title the reader typed says, else what the export classed the row as.
     */
    data class Resolved(
        val candidate: Candidate,
        val title: String,
        val kind: String,
        val included: Boolean,
        /** Why, in plain words, for the summary screen. */
        val reason: String
    )

    /**
     * The title a candidate reaches the catalog with. The reader's own words
     * beat the export's.
     */
    fun titleFor(candidate: Candidate, choices: Choices = Choices.NONE): String =
        (choices.titles[candidate.key]?.trim()?.takeIf { it.isNotEmpty() } ?: candidate.title).trim()

    /**
     * The kind the candidate reaches the catalog with. The plan, the resolved
     * summary and the catalog all go through here, so they agree.
     */
    fun kindFor(candidate: Candidate, choices: Choices = Choices.NONE): String {
        // An explicit movie/show ruling from the reader wins.
        val ruled = choices.kinds[candidate.key]
        // Any other value in kinds is ignored and falls through.
        if (ruled == KIND_MOVIE || ruled == KIND_SHOW) return ruled

        // Without a title the reader typed, the export's kind stands.
        if (choices.titles[candidate.key]?.trim()?.isNotEmpty() != true) return candidate.kind

        return kindFromTitle(candidate.source, titleFor(candidate, choices)) ?: candidate.kind
    }

    /**
     * What a title says about what kind of thing it is. Only Amazon titles are
     * read; null means the title does not say.
     */
    fun kindFromTitle(source: String, title: String): String? = when (source) {
        SOURCE_AMAZON -> AmazonOrdersIngest.kindOf(title)
        else -> null
    }

    /**
     * Render a reviewed plan as `catalog.json`.
     *
     * Written by hand so the ordering is fixed: items sort by [sortKeyOf] of the
     * title, then by candidate key.
     *
     * Entries sharing a (source, id) tile are emitted once, and entries with no
     * watchUrl are dropped. Only sources that contributed an item are stamped.
     */
    fun catalogJson(plan: Plan, choices: Choices = Choices.NONE, generatedAt: String): String {
        val items = resolve(plan, choices).filter { it.included }

        val seen = HashSet<String>()
        val contributed = HashSet<String>()
        val rows = items
            .sortedWith(compareBy({ sortKeyOf(it.title) }, { it.candidate.key }))
            .mapNotNull { r ->
                val idKey = if (r.candidate.storeId != null) K_ASIN else K_LOCAL_ID
                // A local id is built from the resolved kind and title, so a ruling that changes
                // either also changes the id.
                val idValue = r.candidate.storeId ?: localIdOf(r.candidate.source, r.kind, r.title)
                // A tile is identified by (source, id).
                val tuple = "${r.candidate.source}/$idValue"
                // Dedupe runs on the sorted list, so the survivor for a (source, id) is the one
                // that sorts first. That makes the output independent of input order.
                if (!seen.add(tuple)) return@mapNotNull null

                // This is checked after the tuple is recorded in seen, so a duplicate never gets a
                // second chance when the first copy has no link.
                val watch = watchUrlFor(r.candidate.source, r.candidate.storeId, r.title)
                    ?: return@mapNotNull null
                contributed.add(r.candidate.source)

                "    {" +
                    "${str(K_SOURCE)}: ${str(r.candidate.source)}, " +
                    "${str(K_KIND)}: ${str(r.kind)}, " +
                    "${str(K_TITLE)}: ${str(r.title)}, " +
                    "${str(idKey)}: ${str(idValue)}, " +
                    "${str(K_WATCH_URL)}: ${str(watch)}" +
                    "}"
            }

        // Stamps are based on emitted items, counted after dedupe and the watchUrl filter.
        val stamps = plan.sources
            .filter { s -> s.id in contributed }
            .map { s ->
                "    {${str(K_ID)}: ${str(s.id)}, ${str(K_HARVESTED_ON)}: ${str(s.harvestedOn)}}"
            }

        return buildString {
            append("{\n")
            append("  ${str(K_SCHEMA_VERSION)}: $SCHEMA_VERSION,\n")
            append("  ${str(K_GENERATED_AT)}: ${str(generatedAt)},\n")
            append("  ${str(K_SOURCES)}: [")
            // An empty list renders as [] on the key's line rather than as an empty block.
            if (stamps.isEmpty()) append("],\n") else append("\n${stamps.joinToString(",\n")}\n  ],\n")
            append("  ${str(K_ITEMS)}: [")
            if (rows.isEmpty()) append("]\n") else append("\n${rows.joinToString(",\n")}\n  ]\n")
            append("}\n")
        }
    }

    /**
     * The link a tile opens, or null when there is none.
     *
     * • amazon — needs a storeId that is an ASIN.
     * • youtube — a search URL for the title, when it is not blank.
     */
    fun watchUrlFor(source: String, storeId: String?, title: String): String? = when (source) {
        // An Amazon entry whose storeId is missing or is not an ASIN gets no link, so it is
        // dropped from the catalog.
        SOURCE_AMAZON -> storeId?.takeIf { AmazonOrdersIngest.ASIN.matches(it) }?.let(AmazonOrdersIngest::detailUrl)
        // YouTube links ignore storeId and come from the title alone.
        SOURCE_YOUTUBE -> title.takeIf { it.isNotBlank() }?.let(GoogleTakeoutIngest::searchUrl)
        else -> null
    }

    /**
     * A placeholder id for entries with no storeId: a slug of the title plus a
     * hash of source, kind and title. Deterministic, so a re-run does not churn
     * the file.
     */
    fun localIdOf(source: String, kind: String, title: String): String {
        // Locale.ROOT keeps the slug the same on every device locale. Example: "The Matrix:
        // Reloaded!" becomes "the-matrix-reloaded".
        val slug = title.lowercase(Locale.ROOT)
            .map { if (it.isLetterOrDigit()) it else '-' }
            .joinToString("")
            .replace(Regex("-+"), "-").trim('-').take(48)
        val hash = fnv1a("$source|$kind|$title").toString(16).padStart(8, '0')
        // A title with no letters or digits slugs to empty, so "x" keeps the id from starting with
        // '-'.
        return "${slug.ifEmpty { "x" }}-$hash"
    }

    /** 32-bit FNV-1a over the UTF-8 bytes of [text]. */
    private fun fnv1a(text: String): Int {
        // The literal is above Int.MAX_VALUE and so is a Long. toInt keeps the same 32 bits, and
        // the multiply below wraps mod 2^32 as FNV-1a expects.
        var h = 0x811C9DC5.toInt()
        for (b in text.encodeToByteArray()) {
            // Byte is signed, so the mask stops sign extension from setting the high 24 bits.
            h = h xor (b.toInt() and 0xFF)
            h *= 0x01000193
        }
        return h
    }

    /**
     * The sort key for titles: trimmed, upper-cased, with one leading
     * article ("THE ", "A ", "AN ") removed.
     */
    internal fun sortKeyOf(title: String): String {
        var key = title.trim().uppercase(Locale.ROOT)
        for (article in arrayOf("THE ", "A ", "AN ")) {
            // The break strips at most one article, so "The A-Team" keys as "A-TEAM". The trailing
            // space keeps "ANNIE" whole.
            if (key.startsWith(article)) { key = key.removePrefix(article); break }
        }
        return key
    }

    /** A JSON string literal. Hand-rolled so a title can never break the file. */
    internal fun str(value: String): String {
        val sb = StringBuilder("\"")
        for (ch in value) {
            when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (ch.code < 0x20 || ch.code == 0x7F) {
                    sb.append("\\u").append(ch.code.toString(16).padStart(4, '0'))
                } else {
                    sb.append(ch)
                }
            }
        }
        return sb.append('"').toString()
    }
}
