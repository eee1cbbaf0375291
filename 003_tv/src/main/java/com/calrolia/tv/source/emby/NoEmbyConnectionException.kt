package com.calrolia.tv.source.emby

import com.calrolia.tv.source.NoConnectionException

/**
 * Thrown when an Emby data call is made before any server has been set up on this device.
 *
 * It extends the generic [NoConnectionException] so callers that already handle that type
 * treat a missing Emby server the same way.
 */
class NoEmbyConnectionException(
    message: String = "No Emby server is set up on this device yet.",
) : NoConnectionException(message)
