/*
 * Turns item ids into photo viewer entries with one batched items request made through the
 * repository's current session. Replies are indexed by id string, then the requested ids are
 * walked in order, so a repeated id repeats its entry and an id with no reply vanishes.
 */
package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.MediaRepository
import com.calrolia.tv.photos.PhotoItem
import org.jellyfin.sdk.api.client.extensions.imageApi
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.ImageType
import org.jellyfin.sdk.model.api.ItemFields
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * Fetches the [PhotoItem]s for the given ids by querying the `/Items`
 * endpoint and mapping the returned [BaseItemDto]s via [photoViewerUrl].
 *
 * Preserves input order; ids the server doesn't return are dropped.
 */
internal suspend fun MediaRepository.photoItemsFor(ids: List<String>, posterWidthPx: Int): List<PhotoItem> {
    // An empty list returns at once, without opening a session or calling the server.
    if (ids.isEmpty()) return emptyList()
    val s = provider.session()
    val response = s.api.itemsApi.getItems(
        userId = s.userId,
        ids = ids.map { it.toUUID() },
        limit = ids.size,
        fields = listOf(ItemFields.PRIMARY_IMAGE_ASPECT_RATIO),
    )
    // Keys are the UUIDs' string form, so an input id written another way finds no match; a null
    // item list gives an empty map.
    val byId: Map<String, BaseItemDto> = response.content.items.orEmpty()
        .associateBy { it.id.toString() }
    return ids.mapNotNull { id ->
        val dto = byId[id] ?: return@mapNotNull null
        // Without a primary image tag the tile URL stays null, and the null tag is still passed on
        // to photoViewerUrl.
        val tag = dto.imageTags?.get(ImageType.PRIMARY)
        PhotoItem(
            itemId = id,
            label = dto.name.orEmpty(),
            tileUrl = tag?.let {
                s.api.imageApi.getItemImageUrl(
                    itemId = dto.id,
                    imageType = ImageType.PRIMARY,
                    maxWidth = posterWidthPx,
                    tag = tag,
                )
            },
            fullUrl = photoViewerUrl(dto = dto, s = s, imageTag = tag),
        )
    }
}
