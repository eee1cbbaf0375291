package com.calrolia.tv.data

import java.util.UUID

import org.jellyfin.sdk.api.client.ApiClient

/**
 * An authenticated Jellyfin session: the ApiClient plus the signed-in userId.
 */
data class JellyfinSession(val api: ApiClient, val userId: UUID)
