package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.LinkProber
import com.calrolia.tv.data.LinkReading

/**
 * Probes the link for the away bitrate cap, sending the session's auth headers.
 */
internal suspend fun awayCapBpsReading(
  prober: LinkProber,
  url: String,
  authHeaders: Map<String, String>,
): LinkReading? = prober.probe(url, authHeaders)
