package com.calrolia.tv.source.jellyfin

// UDP server-discovery probe window.
internal const val DISCOVERY_TIMEOUT_MS = 5_000L

// Timeout for each candidate's unauthenticated identity check.
internal const val IDENTITY_TIMEOUT_MS = 3_000L

// The most servers one discovery probe collects.
internal const val MAX_DISCOVERED_SERVERS = 15
