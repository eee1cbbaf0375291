package com.calrolia.tv.source.emby

/**
 * A connection pinned to one user: reads that should reflect this account use [userId].
 */
class EmbyScope(val conn: EmbyConnection, val userId: String)
