package com.calrolia.tv.comics

/**
 * Minimal ComicInfo.xml reader — the metadata leaf a comic archive may carry (Title, Series,
 * Number). It is read by plain text search rather than a full XML parser, so it never allocates a
 * DOM or resolves an external entity, and a malformed or absent file simply yields nothing.
 */
object ComicInfoXml {

    /** Parse the raw ComicInfo.xml bytes, or null when there are none. */
    fun parse(bytes: ByteArray?): ComicInfo? {
        if (bytes == null || bytes.isEmpty() || bytes.size > MAX_BYTES) return null
        // Decoding is UTF-8, so a UTF-8 BOM becomes U+FEFF; it is dropped so the text starts at
        // the markup.
        val xml = bytes.decodeToString().removePrefix(BOM)
        if ('<' !in xml) return null
        return ComicInfo(
            title = element(xml, "Title"),
            series = element(xml, "Series"),
            number = element(xml, "Number")
        ).takeUnless { it.title == null && it.series == null && it.number == null }
    }

    /** The display title, read straight from raw ComicInfo.xml bytes. */
    fun titleOf(bytes: ByteArray?): String? = parse(bytes)?.displayTitle

    /**
     * The text of the first `<name ...>` element, case-insensitive, or null. Matched by the element
     * name followed by `>`, `/`, or whitespace (never a longer name). A self-closing tag carries no
     * text. The text is taken up to the first following close tag, unescaped and trimmed; blank
     * text yields null.
     */
    private fun element(xml: String, name: String): String? {
        var from = 0
        var contentStart: Int
        while (true) {
            val open = xml.indexOf("<$name", startIndex = from, ignoreCase = true)
            if (open < 0) return null
            // Index just past "<name". For "<Title>" at 0, after = 6, which is the '>'.
            val after = open + name.length + 1
            if (after >= xml.length) return null
            val next = xml[after]
            // Any other character means a longer name, such as "<TitleSort" while looking for
            // "Title", so the search moves on.
            if (next != '>' && next != '/' && !next.isWhitespace()) {
                from = open + 1
                continue
            }
            contentStart = xml.indexOf('>', startIndex = after)
            if (contentStart < 0) return null
            // A '/' just before '>' marks a self-closing tag. contentStart is at least after, so
            // contentStart - 1 is always in range.
            if (xml[contentStart - 1] != '/') break
            from = contentStart + 1 // self-closing — no text
        }
        val close = xml.indexOf("</$name", startIndex = contentStart, ignoreCase = true)
        if (close < 0) return null
        return xml.substring(contentStart + 1, close).unescape().trim().ifEmpty { null }
    }

    /**
     * Expand the predefined XML entities and decimal/hex character references. An unknown or
     * malformed reference stays literal.
     */
    private fun String.unescape(): String {
        if ('&' !in this) return this
        val out = StringBuilder(length)
        var i = 0
        while (i < length) {
            val c = this[i]
            if (c != '&') {
                out.append(c)
                i++
                continue
            }
            val end = indexOf(';', startIndex = i + 1)
            // A reference may be at most 10 characters from '&' to ';'. "&#x1F600;" spans 8. An
            // '&' with no ';' close by is copied literally.
            if (end >= 0 && end - i <= 10) {
                val body = substring(i + 1, end)
                val replacement = when {
                    body in ENTITIES -> ENTITIES[body]
                    body.startsWith("#x") || body.startsWith("#X") ->
                        body.drop(2).toIntOrNull(16)?.takeIf { it in 1 until 0x110000 }?.let { charOf(it) }
                    body.startsWith("#") ->
                        body.drop(1).toIntOrNull()?.takeIf { it in 1 until 0x110000 }?.let { charOf(it) }
                    else -> null
                }
                if (replacement != null) {
                    out.append(replacement)
                    i = end + 1
                    continue
                }
            }
            out.append(c)
            i++
        }
        return out.toString()
    }

    /** The UTF-16 text of one code point, split into a surrogate pair above the BMP. */
    private fun charOf(codePoint: Int): String =
        if (codePoint <= 0xFFFF) {
            codePoint.toChar().toString()
        } else {
            // U+1F600 gives v = 0xF600, so the pair is 0xD83D (0xD800 + 0x3D) then 0xDE00 (0xDC00
            // + 0x200).
            val v = codePoint - 0x10000
            charArrayOf((0xD800 + (v shr 10)).toChar(), (0xDC00 + (v and 0x3FF)).toChar()).concatToString()
        }

    private val BOM = "\uFEFF"

    private val ENTITIES = mapOf(
        "amp" to "&",
        "lt" to "<",
        "gt" to ">",
        "quot" to "\"",
        "apos" to "'"
    )

    /** A metadata leaf is a tiny text file; an oversized "ComicInfo.xml" is ignored, not parsed. */
    private const val MAX_BYTES = 1 shl 20
}
