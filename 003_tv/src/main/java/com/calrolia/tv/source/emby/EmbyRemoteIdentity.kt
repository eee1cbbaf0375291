package com.calrolia.tv.source.emby

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** User name used for the Emby remote identity. */
internal const val EMBY_REMOTE_USER_NAME = "Calrolia Remote"

// Prefix of the names given to minted remote identities.
internal const val EMBY_MINT_NAME_PREFIX = "calrolia-mint-"

/** A valid mint name: the prefix followed by exactly 32 lowercase hex digits. */
internal val EMBY_MINT_NAME_SHAPE = Regex("^$EMBY_MINT_NAME_PREFIX[0-9a-f]{32}$")

// JSON field access: exact key first, then a case-insensitive match.
internal fun JsonObject.field(name: String): JsonElement? =
    this[name] ?: entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

/**
 * Returns null for a missing key, a blank value or an object or array. A number comes back as its
 * text, for example 5 becomes "5".
 */
internal fun JsonObject.str(name: String): String? =
    field(name)?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }?.takeIf { it.isNotBlank() }

/**
 * Returns null instead of throwing when the value is an object, an array or a primitive that isn't
 * a boolean.
 */
internal fun JsonObject.bool(name: String): Boolean? =
    field(name)?.let { runCatching { it.jsonPrimitive.booleanOrNull }.getOrNull() }

/** JSON body `{"Name": name}`. */
internal fun nameBody(name: String): String = JsonObject(mapOf("Name" to JsonPrimitive(name))).toString()
