package com.calrolia.tv.source.emby

import com.calrolia.tv.photos.PhotoItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves photo [ids] into display items with one query for exactly these ids. Results keep the
 *  order of [ids] and drop ids the server did not return. Without a `Primary` image tag an item gets
 *  no thumb/full URL. */
internal suspend fun EmbyCatalog.photoItems(ids: List<String>, posterWidthPx: Int): List<PhotoItem> =
    withContext(Dispatchers.IO) {
        // An empty list returns before a session is scoped or any request is made.
        if (ids.isEmpty()) return@withContext emptyList()
        val scope = sessions.scoped()
        // Limit equals ids.size, so one page can hold every requested id.
        val byId = page(
            scope, "/Users/${scope.userId}/Items",
            listOf("Ids" to ids.joinToString(","), "Fields" to "PrimaryImageAspectRatio", "Limit" to ids.size.toString()),
        ).items.associateBy { it.id }
        ids.mapNotNull { id ->
            val i = byId[id] ?: return@mapNotNull null
            val tag = i.imageTags["Primary"]
            // The full image is capped at 1920 wide and, by default, 1920 high.
            PhotoItem(
                id = id,
                title = title(i),
                thumbUrl = tag?.let { scope.conn.photoImageUrl(id, it, posterWidthPx) },
                fullUrl = tag?.let { scope.conn.photoImageUrl(id, it, 1920) },
            )
        }
    }
