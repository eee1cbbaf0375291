package com.calrolia.tv.source.jellyfin

// UDP server-discovery probe window.
private const val DISCOVERY_TIMEOUT_MS = 5_000L

// Timeout for each candidate's unauthenticated identity check.
internal const val IDENTITY_TIMEOUT_MS = 3_000L
