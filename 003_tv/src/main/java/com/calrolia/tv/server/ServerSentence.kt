package com.calrolia.tv.server

/**
 * Whether an answer read as a sentence, and which one. Pure, so the decision needs no network or
 * Activity.
 */
object ServerSentence {

    const val CONTENT_TYPE_HEADER = "Content-Type"

    /** Longest answer taken at face value. */
    const val MAX_SENTENCE = 400

    /** Whether [contentType] names `application/json`, ignoring parameters and case. */
    fun isJson(contentType: String?): Boolean {
        // Parameters and case are dropped first, so "Application/JSON; charset=utf-8" becomes
        // "application/json".
        val mime = contentType?.substringBefore(';')?.trim()?.lowercase() ?: return false
        return mime == "application/json"
    }

    /** Case-insensitive header lookup, returning the first value of the first matching key. */
    fun headerValue(headers: Map<String, List<String>>, name: String): String? =
        headers.entries.firstOrNull { (key, _) -> key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    /**
     * The sentence inside a body that is *only* a JSON string literal, or null.
     *
     * Tolerant of surrounding whitespace but not of a root that is an object, array, number or
     * boolean. Common escapes are decoded.
     */
    fun bareJsonString(body: String?): String? {
        val raw = body?.trim() ?: return null
        // Both ends must be quotes; a length under 2 rejects an empty body and a lone quote.
        if (raw.length < 2 || raw.first() != '"' || raw.last() != '"') return null
        val out = StringBuilder(raw.length)
        var i = 1
        val end = raw.length - 1
        while (i < end) {
            when (val c = raw[i]) {
                '"' -> return null // an unescaped inner quote: not a single string scalar
                '\\' -> {
                    // A backslash just before the closing quote would escape it, so the literal is
                    // unterminated.
                    if (i + 1 >= end) return null
                    when (raw[i + 1]) {
                        '"' -> out.append('"'); '\\' -> out.append('\\'); '/' -> out.append('/')
                        'b' -> out.append('\b'); 'f' -> out.append('\u000C')
                        'n' -> out.append('\n'); 'r' -> out.append('\r'); 't' -> out.append('\t')
                        'u' -> {
                            if (i + 6 > end) return null
                            val code = raw.substring(i + 2, i + 6).toIntOrNull(16) ?: return null
                            out.append(Char(code))
                            i += 4
                        }
                        else -> return null
                    }
                    i += 2
                }
                else -> { out.append(c); i++ }
            }
        }
        // Whitespace from decoded escapes at either end is dropped; escapes decoding to control
        // characters inside are rejected by the printable check.
        val text = out.toString().trim()
        return text.takeIf { isPrintableSentence(it) }
    }

    /** Whether [text] is non-blank, short, and contains no control characters or markup-shaped ones. */
    fun isPrintableSentence(text: String): Boolean {
        if (text.isBlank() || text.length > MAX_SENTENCE) return false
        for (c in text) {
            if (c.code < 0x20 || c.code == 0x7F) return false
            // Bracket characters mark the text as markup or JSON, not a sentence.
            if (c == '<' || c == '>' || c == '{' || c == '}') return false
        }
        return true
    }
}
