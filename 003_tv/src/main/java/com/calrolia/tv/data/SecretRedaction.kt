package com.calrolia.tv.data

import kotlin.text.Regex
import kotlin.text.RegexOption

const val REDACTED = "REDACTED"

/**
 * Each pattern bounds these names, by [?&] and = in queries and by quotes in JSON, so pw matches
 * only a whole key.
 */
private const val SECRET_NAMES =
    "api[_-]?key|token|access[_-]?token|refresh[_-]?token|auth[_-]?token|x-emby-token|x-mediabrowser-token|x-plex-token|secret|password|pw|new[_-]?pw|current[_-]?pw|new[_-]?password|current[_-]?password"

// A query parameter: the leading `[?&]` anchors the name to a parameter boundary, and the value runs up to the next
// `&`, whitespace, quote or angle bracket.
private val QUERY_CREDENTIAL =
    Regex("""([?&](?:$SECRET_NAMES)=)[^&\s"'<>]*""", RegexOption.IGNORE_CASE)

// A JSON body/transcript line: `"token": "…"` (optional whitespace around the colon, escaped quotes in the value).
private val JSON_CREDENTIAL =
    Regex("""("(?:$SECRET_NAMES)"\s*:\s*")(?:[^"\\]|\\.)*"""", RegexOption.IGNORE_CASE)

// An attribute-style assignment: `token="…"` / `api_key="…"`.
private val QUOTED_TOKEN = Regex("""((?:api[_-]?key|token)\s*=\s*")[^"]*"""", RegexOption.IGNORE_CASE)

// A raw request/response header line: `Authorization: …` and the token headers.
private val AUTHORIZATION_HEADER =
    Regex("""((?:Authorization|X-Emby-Token|X-MediaBrowser-Token|X-Plex-Token)\s*:\s*)[^\r\n]+""", RegexOption.IGNORE_CASE)

// Replace every credential value in [text] with "REDACTED". Null and empty input pass through unchanged.
fun redactSecrets(text: String?): String? {
    // Null stays null here; only redactedOrEmpty turns it into an empty string.
    if (text.isNullOrEmpty()) return text
    var out = QUERY_CREDENTIAL.replace(text) { "${it.groupValues[1]}$REDACTED" }
    // The closing quote is added back because the match consumed it.
    out = QUOTED_TOKEN.replace(out) { "${it.groupValues[1]}$REDACTED\"" }
    // The value runs to the line end, so "Authorization: Bearer abc" becomes "Authorization:
    // REDACTED".
    out = AUTHORIZATION_HEADER.replace(out) { "${it.groupValues[1]}$REDACTED" }
    out = JSON_CREDENTIAL.replace(out) { "${it.groupValues[1]}$REDACTED\"" }
    return out
}

/** [redactSecrets], but "" for null. */
fun redactedOrEmpty(text: String?): String = redactSecrets(text).orEmpty()
