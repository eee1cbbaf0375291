package com.calrolia.tv.source.jellyfin

import java.util.UUID
import org.jellyfin.sdk.api.client.ApiClient

/** Jellyfin API client paired with the id of its user. */
data class JellyfinSession(
    val api: ApiClient,
    val userId: UUID,
)
