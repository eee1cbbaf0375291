package com.calrolia.tv.data

// Where the scoped credential persists: the Calrolia-owned Jellyfin
// display-preferences blob (per user), one custom pref.
internal const val CREDENTIAL_STORE_ID = "usersettings"
internal const val CREDENTIAL_STORE_CLIENT = "Calrolia"
internal const val CREDENTIAL_STORE_KEY = "scopedRemotePassword"
