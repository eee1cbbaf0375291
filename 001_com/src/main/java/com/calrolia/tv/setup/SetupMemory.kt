package com.calrolia.tv.setup

/**
 * The answers the entry screens need from the machine behind them: the name of the connected box and whether the
 * migration offer has been answered.
 */
interface SetupMemory {
    /** The connected box's product name, or null. */
    suspend fun connectedProductName(): String?

    /** Whether the onboarding migration question has been answered on this install. */
    suspend fun migrationOfferAnswered(): Boolean

    /** Records that the migration offer has been answered. */
    suspend fun rememberMigrationOfferAnswered()
}
