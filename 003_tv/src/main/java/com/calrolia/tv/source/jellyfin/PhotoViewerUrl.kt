package com.calrolia.tv.source.jellyfin

import org.jellyfin.sdk.api.client.extensions.imageApi
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.ImageType

/** Photos open in the viewer bounded to a 1920×1920 box, so portrait and landscape get the same limit. */
private const val PHOTO_VIEWER_MAX_PX = 1920

/**
 * The full-size address the photo viewer loads for [dto]: its primary image, bounded by
 * [PHOTO_VIEWER_MAX_PX] on both sides. [imageTag] is the primary image tag when the item carries
 * one; without it the address is still built, uncached by tag.
 */
internal fun photoViewerUrl(dto: BaseItemDto, s: JellyfinSession, imageTag: String?): String =
    s.api.imageApi.getItemImageUrl(
        itemId = dto.id,
        imageType = ImageType.PRIMARY,
        maxWidth = PHOTO_VIEWER_MAX_PX,
        maxHeight = PHOTO_VIEWER_MAX_PX,
        tag = imageTag,
    )
