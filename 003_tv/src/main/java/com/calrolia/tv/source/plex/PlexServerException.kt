package com.calrolia.tv.source.plex

/** An error reported by a Plex server, carrying its [status]. */
class PlexServerException(val status: Int, message: String) : IllegalStateException(message)
