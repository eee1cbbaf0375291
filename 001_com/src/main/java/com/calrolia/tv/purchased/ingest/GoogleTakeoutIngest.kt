package com.calrolia.tv.purchased.ingest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Reads the **Google Takeout — Google Play Store** library export into
 * deep-link candidates.
 *
 * The export is a JSON array whose records carry a `libraryDoc`, `purchaseHistory`
 * or `orderHistory` envelope around a typed `doc` object naming the **title** and the
 * document **type**, next to an acquisition time. Only movies and TV are imported,
 * each paired with a YouTube search link ([HANDOFF]); [COLD_LAUNCH] is the account's
 * purchases page.
 */
object GoogleTakeoutIngest {

    /** File-name preference, highest first: `Library`, `Purchase History`, `Order History`. */
    val PREFERENCE = listOf(
        "Library.json",
        "Purchase History.json",
        "Order History.json",
    )

    /**
     * The exact JSON keys this importer reads:
     * envelopes `libraryDoc`, `purchaseHistory`, `orderHistory`;
     * fields `doc`, `documentType`, `title`; timestamps `acquisitionTime`,
     * `purchaseTime`, `creationTime`; and one wrapper (`lineItem` under `orderHistory`).
     */
    val READ_KEYS = setOf(
        "libraryDoc", "purchaseHistory", "orderHistory",
        "lineItem", "doc", "documentType", "title",
        "acquisitionTime", "purchaseTime", "creationTime",
    )

    /** The three document types worth importing — TV and Movies only. */
    const val TYPE_MOVIE = "Movie"
    const val TYPE_EPISODE = "Tv Episode"
    const val TYPE_SEASON = "Tv Season"

    /**
     * The joiner between a show and its episode in a title — a **hyphen**, spaced on
     * both sides. Naming it makes [showNameOf] reviewable at a glance.
     */
    const val SHOW_SEPARATOR = " - "

    /** WARM handoff: a YouTube search for the purchased title. */
    const val HANDOFF = "https://www.youtube.com/results?search_query="

    /** COLD handoff — every item the account already bought; a place to start, not a jump. */
    const val COLD_LAUNCH = "https://www.youtube.com/feed/purchases"

    /** The **WARM** handoff for one imported item. */
    fun searchUrl(title: String): String =
        HANDOFF + percentEncode(title)

    /** Lenient parsing; `ignoreUnknownKeys` for fields this importer never reads. */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Parses one takeout **JSON** export. [text] must hold a top-level JSON array;
     * anything else (an object, a bare scalar, malformed text) yields a skip rather
     * than a throw.
     */
    fun parse(text: String, fileName: String = "Library.json"): Result {
        // The BOM is stripped before parsing, and any parse failure becomes null, so malformed
        // text gets the same skip message as a non-array.
        val root = runCatching { json.parseToJsonElement(Csv.stripBom(text)) }.getOrNull()
        val records = root as? JsonArray
            ?: return Result(emptyList(), listOf("$fileName is not a Takeout Play Store export (expected a JSON array)"))

        val skipped = mutableListOf<String>()
        // Keyed rather than duplicated: several rows for the same (kind, title) merge into one.
        val acquired = LinkedHashMap<Pair<String, String>, Acc>()
        var untyped = 0 // documents that carry no documentType

        records.forEachIndexed { index, element ->
            val record = element as? JsonObject
            if (record == null) {
                // The index is reported 1-based.
                skipped += "$fileName record ${index + 1} is not an object"
                return@forEachIndexed
            }
            for ((type, rawTitle, acquisition) in documentsIn(record)) {
                val title = rawTitle.trim()
                val day = dayOf(acquisition) // ISO ymd, so it compares as a string
                if (type == null) {
                    untyped++
                    continue
                }
                // Type names must match exactly, including case; other types are dropped without a
                // skip note.
                val kind = when (type) {
                    // Episodes and seasons both collapse onto the show name and merge into one
                    // candidate.
                    TYPE_EPISODE, TYPE_SEASON -> "show"
                    TYPE_MOVIE -> "movie"
                    else -> continue
                }
                // Empty titles are dropped silently and are not counted as untyped.
                if (title.isEmpty()) continue
                val show = if (kind == "show") showNameOf(title) else title
                if (show.isEmpty()) continue

                // The key includes the kind, so a movie and a show with the same title stay as
                // separate candidates; LinkedHashMap keeps first-seen order.
                val slot = acquired.getOrPut(kind to show) { Acc(kind, show) }
                // Rows counts merged documents, so three episodes of one show give copies = 3.
                slot.rows++
                if (day != null && (slot.day == null || day < slot.day!!)) slot.day = day
            }
        }

        if (untyped > 0) {
            skipped += "$fileName: " + when (untyped) {
                1 -> "1 record carries no document type and was left out"
                else -> "$untyped records carry no document type and were left out"
            }
        }

        val candidates = acquired.values.map { acc ->
            PurchasedImport.Candidate(
                key = PurchasedImport.localIdOf("youtube", acc.kind, acc.title),
                source = "youtube",
                kind = acc.kind,
                title = acc.title,
                storeId = null,
                acquiredOn = acc.day,
                verdict = PurchasedImport.Verdict.INCLUDED,
                rule = if (acc.kind == "show") "play-tv" else "play-movie",
                note = if (acc.kind == "show")
                    "your Google library lists " + acc.rows +
                        (if (acc.rows == 1) " episode or season purchase" else " episode or season purchases") +
                        " from this show"
                else
                    "your Google library lists this as a film you bought",
                rows = acc.rows,
            )
        }
        return Result(candidates, skipped)
    }

    /** The importable [candidates] and the human-readable reasons anything was [skipped]. */
    data class Result(val candidates: List<PurchasedImport.Candidate>, val skipped: List<String>)

    /**
     * Mutable merge accumulator for one (kind, show-name) pair.
     *  - [rows] counts the source documents merged into it.
     *  - [day] earliest purchase date, stored in ISO `yyyy-MM-dd`, which compares as a string.
     */
    private class Acc(val kind: String, val title: String) {
        var rows = 0
        var day: String? = null
    }

    /**
     * Every `(documentType, title, time)` triple a single record carries.
     * `orderHistory` repeats items under `lineItem`, each sharing the order's
     * `creationTime`; a record with no known envelope carries none.
     */
    private fun documentsIn(record: JsonObject): List<Triple<String?, String, String?>> {
        // The first envelope found wins: a record holding both libraryDoc and orderHistory yields
        // only the libraryDoc document.
        obj(record, "libraryDoc")?.let { return listOf(docOf(it, text(it, "acquisitionTime"))) }
        obj(record, "purchaseHistory")?.let { return listOf(docOf(it, text(it, "purchaseTime"))) }
        obj(record, "orderHistory")?.let { order ->
            val orderedOn = text(order, "creationTime")
            // A lineItem that is missing or not an array drops the whole order silently, and
            // non-object items inside it are skipped.
            val items = order["lineItem"] as? JsonArray ?: return emptyList()
            return items.filterIsInstance<JsonObject>().map { docOf(it, orderedOn) }
        }
        return emptyList()
    }

    private fun docOf(holder: JsonObject, day: String?): Triple<String?, String, String?> {
        // A missing doc returns a null type, so the record is counted as untyped rather than
        // dropped without a word.
        val doc = obj(holder, "doc") ?: return Triple(null, "", day)
        return Triple(text(doc, "documentType"), text(doc, "title").orEmpty(), day)
    }

    private fun obj(source: JsonObject, key: String): JsonObject? = source[key] as? JsonObject

    /** A JSON primitive's content, or null for absence / explicit null / blank / the text `null`. */
    private fun text(source: JsonObject, key: String): String? {
        val primitive = source[key] as? JsonPrimitive ?: return null
        val content = primitive.contentOrNull ?: return null
        // The literal text "null" is treated the same as a missing key.
        return content.takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * The purchase date as ISO `yyyy-MM-dd` from the leading ten characters of a
     * timestamp, or null when absent or not of that shape. Shape-checked rather
     * than trusted: a doubtful date must not reorder history.
     */
    private fun dayOf(raw: String?): String? {
        val t = raw?.trim().orEmpty()
        if (t.length < 10) return null
        val head = t.substring(0, 10)
        // The hyphens must sit at positions 4 and 7, and the other eight characters must all be
        // digits, so "2021-03-05T10:00Z" gives "2021-03-05".
        if (head[4] != '-' || head[7] != '-') return null
        val digits = head.count { it.isDigit() }
        return if (digits == 8) head else null
    }

    /**
     * The show a `Tv Episode` or `Tv Season` belongs to: everything before the first
     * [SHOW_SEPARATOR], trimmed; a title without one is taken whole rather than
     * dropped.
     */
    fun showNameOf(title: String): String {
        val cut = title.indexOf(SHOW_SEPARATOR)
        // Requiring cut > 0 means a title that starts with the separator is kept whole instead of
        // giving an empty show name; "Show - S1 E2" gives "Show".
        return (if (cut > 0) title.substring(0, cut) else title).trim()
    }

    /** RFC 3986 percent-encoding for one query value: spaces become `%20`, not `+`. */
    internal fun percentEncode(value: String): String = buildString {
        for (b in value.encodeToByteArray()) {
            // A UTF-8 byte of 0x80 or above is negative here, so its char falls outside every
            // unreserved range and is always percent-encoded.
            val c = b.toInt().toChar()
            val unreserved = c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' ||
                c == '-' || c == '_' || c == '.' || c == '~'
            if (unreserved) {
                append(c)
            } else {
                append('%')
                // Masking with 0xFF keeps the hex positive: "é" encodes to bytes C3 A9 and becomes
                // "%C3%A9", and a space becomes "%20".
                append((b.toInt() and 0xFF).toString(16).padStart(2, '0').uppercase())
            }
        }
    }
}
