package com.calrolia.tv.purchased.ingest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Reads a Google Takeout Play Store export of the films and shows bought on a Google account.
 *
 * The shape this reads:
 *
 *     [ { "purchaseHistory": { "purchaseTime": "2022-03-01T18:00:00.000Z",
 *                              "doc": { "title": "<movie>", "documentType": "Movie" } } },
 *       { "libraryDoc":      { "acquisitionTime": "...",
 *                              "doc": { "title": "<movie>", "documentType": "Movie" } } },
 *       { "orderHistory":    { "creationTime": "...",
 *                              "lineItem": [ { "doc": { "title": "<Show> - <episode>",
 *                                              "documentType": "Tv Episode" } } ] } } ]
 *
 * A record that is not an object is reported in `skipped`; the rest of the file is still read.
 */
object GoogleTakeoutIngest {
    /** Takeout file names whose records this parser reads. */
    val PREFERENCE = listOf("Library.json", "Purchase History.json", "Order History.json")

    /** Every JSON key this parser reads. */
    val READ_KEYS = setOf(
        "libraryDoc", "purchaseHistory", "orderHistory", "lineItem",
        "doc", "documentType", "title",
        "acquisitionTime", "purchaseTime", "creationTime",
    )

    // documentType values as they appear in the export.
    const val TYPE_MOVIE = "Movie"
    const val TYPE_EPISODE = "Tv Episode"
    const val TYPE_SEASON = "Tv Season"
    const val SHOW_SEPARATOR = " - "
    const val HANDOFF = "https://www.youtube.com/results?search_query="
    const val COLD_LAUNCH = "https://www.youtube.com/feed/purchases"

    data class Result(
        val candidates: List<PurchasedImport.Candidate>,
        val skipped: List<String>,
    )

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * For example, "Deadpool, the movie" gives HANDOFF + "Deadpool%2C%20the%20movie".
     */
    fun searchUrl(title: String): String = HANDOFF + percentEncode(title)

    /**
     * One JSON document, the way Takeout emits it. Episodes and seasons are counted against their
     * show; films are counted on their own.
     *
     * [fileName] is the name that skipped-record messages report.
     */
    fun parse(text: String, fileName: String = "Library.json"): Result {
        // A leading BOM is stripped before the structure is read.
        val root = runCatching { json.parseToJsonElement(Csv.stripBom(text)) }.getOrNull()
        // Unparseable text and valid JSON that is not an array give the same single message and no
        // candidates.
        val records = root as? JsonArray
            ?: return Result(emptyList(), listOf("$fileName is not a Takeout Play Store export (expected a JSON array)"))

        val skipped = mutableListOf<String>()
        // Insertion order keeps candidates in the order their first record appears.
        val acc = LinkedHashMap<Pair<String, String>, Acc>()
        var untyped = 0

        records.forEachIndexed { i, element ->
            val record = element as? JsonObject
            if (record == null) { skipped += "$fileName record ${i + 1} is not an object"; return@forEachIndexed }
            for ((type, rawTitle, rawDay) in documentsIn(record)) {
                val title = rawTitle.trim()
                val day = dayOf(rawDay)
                // Docs with no documentType are counted and reported once, not one by one.
                if (type == null) { untyped++; continue }
                val kind = when (type) {
                    TYPE_EPISODE, TYPE_SEASON -> "show"
                    TYPE_MOVIE -> "movie"
                    // Any other document type is ignored.
                    else -> null
                }
                // Unknown types and empty titles are dropped silently, unlike untyped docs.
                if (kind == null || title.isEmpty()) continue
                val name = if (kind == "show") showNameOf(title) else title
                if (name.isEmpty()) continue
                // Keyed by kind as well as name, so a film and a show with the same name stay two
                // candidates.
                val a = acc.getOrPut(kind to name) { Acc(kind, name) }
                a.rows++
                // The earliest day seen is kept.
                val first = a.day
                // Plain string comparison orders days correctly only because dayOf admits just the
                // fixed yyyy-MM-dd shape.
                if (day != null && (first == null || day < first)) a.day = day
            }
        }

        if (untyped > 0) skipped += "$fileName: $untyped record(s) carry no document type and were left out"

        val candidates = acc.values.map { a ->
            PurchasedImport.Candidate(
                PurchasedImport.localIdOf("youtube", a.kind, a.title),
                "youtube",
                a.kind,
                a.title,
                null, // not in the export
                a.day,
                PurchasedImport.Verdict.INCLUDED,
                if (a.kind == "show") "play-tv" else "play-movie",
                if (a.kind == "show")
                    "your Google library lists ${a.rows} episode or season purchase(s) from this show"
                else "your Google library lists this as a film you bought",
                a.rows,
            )
        }
        return Result(candidates, skipped)
    }

    private class Acc(val kind: String, val title: String) {
        var rows = 0
        var day: String? = null
    }

    /** The (documentType, title, day) of the `doc` inside [holder]; no doc gives a null type and empty title. */
    private fun docOf(holder: JsonObject, day: String?): Triple<String?, String, String?> {
        // A holder without a doc object is counted as untyped by parse.
        val doc = obj(holder, "doc") ?: return Triple(null, "", day)
        return Triple(text(doc, "documentType"), text(doc, "title").orEmpty(), day)
    }

    /** The (documentType, title, raw time) triples a single record carries. */
    private fun documentsIn(record: JsonObject): List<Triple<String?, String, String?>> {
        // The first of these keys found in the record is the one read.
        obj(record, "libraryDoc")?.let { return listOf(docOf(it, text(it, "acquisitionTime"))) }
        obj(record, "purchaseHistory")?.let { return listOf(docOf(it, text(it, "purchaseTime"))) }
        obj(record, "orderHistory")?.let { order ->
            val day = text(order, "creationTime")
            // Once orderHistory is found, a missing or non-array lineItem yields nothing. Other
            // keys in the record are not consulted.
            val items = order["lineItem"] as? JsonArray ?: return emptyList()
            // Line items that are not objects are dropped without a skipped message.
            return items.mapNotNull { (it as? JsonObject)?.let { li -> docOf(li, day) } }
        }
        return emptyList()
    }

    private fun obj(holder: JsonObject, key: String) = holder[key] as? JsonObject

    private fun text(holder: JsonObject, key: String): String? {
        val prim = holder[key] as? JsonPrimitive ?: return null
        val s = prim.contentOrNull
        // Blank values and the literal string "null" count as absent.
        return s?.takeIf { it.isNotBlank() && it != "null" }
    }

    /** The first ten characters as a `yyyy-MM-dd` day, or null when they are not one. */
    private fun dayOf(raw: String?): String? {
        val t = raw?.trim().orEmpty()
        if (t.length < 10) return null
        val d = t.substring(0, 10)
        // Only accept the yyyy-MM-dd shape.
        return if (d[4] == '-' && d[7] == '-' && d.count { it.isDigit() } == 8) d else null
    }

    /** "The Show Name - 5x02 Title" -> "The Show Name". The separator is "Show - <episode>". */
    fun showNameOf(title: String): String {
        val i = title.indexOf(SHOW_SEPARATOR)
        // Only the first separator splits, so "A - B - C" gives "A". A title that starts with the
        // separator (i == 0) is kept whole rather than becoming empty.
        return if (i > 0) title.substring(0, i).trim() else title.trim()
    }

    /** Every UTF-8 byte outside the RFC 3986 unreserved set is percent-escaped. */
    internal fun percentEncode(value: String): String {
        val out = StringBuilder()
        for (b in value.encodeToByteArray()) {
            // A byte above 0x7F is negative, so its Char lands far outside ASCII and always falls
            // to the escape branch. Every non-ASCII character is therefore escaped byte by byte.
            val c = b.toInt().toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append(c)
            } else {
                // The mask undoes sign extension, and the padding keeps low bytes at two digits.
                // For example, "é" (C3 A9) becomes "%C3%A9" and a tab becomes "%09".
                out.append('%').append((b.toInt() and 0xff).toString(16).padStart(2, '0').uppercase())
            }
        }
        return out.toString()
    }
}
