package com.calrolia.tv.setup

/**
 * Which steps follow joining a server.
 */
data class JoinVerdict(val firstOwnerSetup: Boolean, val askMigration: Boolean, val offerPicker: Boolean)
