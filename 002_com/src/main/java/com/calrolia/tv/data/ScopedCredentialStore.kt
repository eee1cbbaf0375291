package com.calrolia.tv.data

import java.util.UUID
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.extensions.displayPreferencesApi

/**
 * Persistent store for the scoped remote password, reading and writing
 * through a plain [ApiClient].
 *
 * The password lives in the Calrolia-owned Jellyfin display-preferences
 * blob of the given bucket user, under the custom pref
 * [CREDENTIAL_STORE_KEY]. A blank stored value reads as null.
 */
object ScopedCredentialStore {
    suspend fun read(api: ApiClient, bucketUserId: UUID): String? =
        api.displayPreferencesApi.getDisplayPreferences(
            displayPreferencesId = CREDENTIAL_STORE_ID,
            userId = bucketUserId,
            client = CREDENTIAL_STORE_CLIENT,
        ).content.customPrefs[CREDENTIAL_STORE_KEY]?.takeIf { it.isNotBlank() }

    suspend fun write(api: ApiClient, bucketUserId: UUID, password: String) {
        val current = api.displayPreferencesApi.getDisplayPreferences(
            displayPreferencesId = CREDENTIAL_STORE_ID,
            userId = bucketUserId,
            client = CREDENTIAL_STORE_CLIENT,
        ).content
        api.displayPreferencesApi.updateDisplayPreferences(
            displayPreferencesId = CREDENTIAL_STORE_ID,
            userId = bucketUserId,
            client = CREDENTIAL_STORE_CLIENT,
            data = current.copy(
                customPrefs = current.customPrefs + (CREDENTIAL_STORE_KEY to password),
            ),
        )
    }
}
