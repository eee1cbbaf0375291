package com.calrolia.tv.source.jellyfin

import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import org.jellyfin.sdk.api.client.HttpMethod
import org.jellyfin.sdk.api.client.exception.InvalidContentException
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.model.api.BaseItemDto

/** Chapter field that the SDK's `BaseItemDto` deserializer requires. */
private const val CHAPTER_IMAGE_DATE_KEY = "ImageDateModified"

/** Lenient decoder used for the repaired whole-item JSON. */
private val WHOLE_ITEM_TOLERANT_JSON =
    Json {
        // Unknown keys are skipped and invalid values fall back to field defaults, so stray server
        // fields don't fail the lenient decode.
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues = true
    }

/**
 * Fetches an item through the SDK and, if its content fails to decode,
 * re-fetches the raw JSON, repairs missing `Chapters[n].ImageDateModified`
 * values and decodes it leniently. Rethrows the original
 * [InvalidContentException] when there is nothing to repair.
 */
internal suspend fun JellyfinSession.getItemTolerant(itemId: UUID): BaseItemDto =
    try {
        // Only InvalidContentException triggers the raw re-fetch; any other failure from this call
        // propagates unchanged.
        api.userLibraryApi.getItem(itemId = itemId, userId = userId).content
    } catch (t: InvalidContentException) {
        val raw =
            api.request(
                method = HttpMethod.GET,
                pathTemplate = "/Items/{itemId}",
                pathParameters = mapOf("itemId" to itemId),
                queryParameters = mapOf("userId" to userId),
            )
        // Rethrowing t keeps the original decode error when the body can't be parsed or needs no
        // repair.
        val repaired = repairWholeItemJson(raw.body.decodeToString()) ?: throw t
        WHOLE_ITEM_TOLERANT_JSON.decodeFromString(BaseItemDto.serializer(), repaired)
    }

/** Adds the missing chapter image date to every `Chapters` entry in [text],
 * returning `null` when there is nothing to repair, so the caller rethrows
 * the original error. */
internal fun repairWholeItemJson(text: String): String? {
    val root = runCatching { WHOLE_ITEM_TOLERANT_JSON.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
    val chapters = root["Chapters"] as? JsonArray ?: return null
    var repaired = false
    val fixed =
        JsonArray(
            chapters.map { element ->
                val chapter = element as? JsonObject ?: return@map element
                // Only key presence is tested, so a chapter with an explicit null value is left as
                // is.
                if (CHAPTER_IMAGE_DATE_KEY in chapter) {
                    chapter
                } else {
                    // Field absent: fill in the minimum-date sentinel.
                    repaired = true
                    JsonObject(chapter + (CHAPTER_IMAGE_DATE_KEY to JsonPrimitive(CHAPTER_IMAGE_DATE_SENTINEL)))
                }
            },
        )
    // Decoding the unchanged JSON would fail the same way, so null lets the caller rethrow.
    if (!repaired) return null
    // Other top-level fields are kept; only Chapters is replaced.
    return JsonObject(root + ("Chapters" to fixed)).toString()
}

private const val CHAPTER_IMAGE_DATE_SENTINEL = "0001-01-01T00:00:00.0000000Z"
