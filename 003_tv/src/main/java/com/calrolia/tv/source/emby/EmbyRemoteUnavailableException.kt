package com.calrolia.tv.source.emby

import com.calrolia.tv.source.NoConnectionException

/**
 * Signals that the Emby server couldn't be reached; a [NoConnectionException].
 */
class EmbyRemoteUnavailableException(message: String) : NoConnectionException(message)
