package com.calrolia.tv.source.jellyfin

/** The stored scoped credential was refused. */
class ScopedTokenRevokedException(message: String) : IllegalStateException(message)
