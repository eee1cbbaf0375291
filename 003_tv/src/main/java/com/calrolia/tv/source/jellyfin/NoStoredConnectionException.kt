package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.source.NoConnectionException

/**
 * The typed "there is no stored connection" failure, a [NoConnectionException]
 * subclass so it can be matched by type.
 */
internal class NoStoredConnectionException(message: String) : NoConnectionException(message)
