package com.calrolia.tv.source.plex

import com.calrolia.tv.source.NoConnectionException

/**
 * Thrown when there is no usable Plex connection because no Plex server has been
 * set up on this device yet.
 */
class NoPlexConnectionException(
    message: String = "No Plex server is set up on this device yet.",
) : NoConnectionException(message)
