package com.calrolia.tv.source.emby

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads and writes a per-user password kept under `scopedRemotePassword` in the custom
 * preferences of the Emby display-preferences store `DisplayPreferences/usersettings`.
 * A bucket without that entry is treated as holding no password rather than as an error.
 */
object EmbyCredentialStore {

    const val STORE_ID = "usersettings"
    const val STORE_CLIENT = "Calrolia"
    const val STORE_KEY = "scopedRemotePassword"
    const val PATH = "/DisplayPreferences/usersettings"

    /** The password stored for [bucketUserId], or `null` if there is none. */
    fun read(conn: EmbyConnection, bucketUserId: String): String? {
        val body = conn.getJson(PATH, params = listOf("UserId" to bucketUserId, "Client" to STORE_CLIENT))
        val prefs = customPrefs(parse(body))
        return prefs[STORE_KEY]?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }?.takeIf { it.isNotBlank() }
    }

    /**
     * Store [password] for [bucketUserId]. Emby answers 204 to a write aimed at another user's
     * bucket without changing it, so the save is verified by reading it straight back rather
     * than trusting a status code.
     */
    fun write(conn: EmbyConnection, bucketUserId: String, password: String) {
        // A failed read starts from an empty envelope: the write still lands, but anything else
        // stored in that bucket is not carried over.
        val current = parse(runCatching { conn.getJson(PATH, params = listOf("UserId" to bucketUserId, "Client" to STORE_CLIENT)) }.getOrDefault(""))
        val customKey = current.keys.firstOrNull { it.equals("CustomPrefs", ignoreCase = true) } ?: "CustomPrefs"
        val customPrefs = customPrefs(current) + (STORE_KEY to JsonPrimitive(password))
        val envelope = JsonObject(current + mapOf(
            "Id" to JsonPrimitive(STORE_ID),
            "Client" to JsonPrimitive(STORE_CLIENT),
            customKey to JsonObject(customPrefs)
        ))
        conn.getJson(PATH, params = listOf("UserId" to bucketUserId), method = "POST", jsonBody = envelope.toString())

        if (read(conn, bucketUserId) != password) {
            error("Emby accepted the credential write for user $bucketUserId and the bucket does not hold it - a write aimed at another user's bucket answers 204 and changes nothing, so this has to run under an admin session (extension-2 1.2.3, gotcha 6)")
        }
    }

    private fun parse(body: String): JsonObject =
        runCatching { EmbyJson.format.parseToJsonElement(body).jsonObject }.getOrElse { JsonObject(emptyMap()) }

    private fun customPrefs(root: JsonObject): Map<String, JsonElement> {
        val key = root.keys.firstOrNull { it.equals("CustomPrefs", ignoreCase = true) } ?: return emptyMap()
        return runCatching { root[key]?.jsonObject?.toMap() }.getOrNull().orEmpty()
    }
}
