package com.calrolia.tv.migrate

/**
 * A source server the app can import from.
 *
 * Everything server-specific lives behind this interface.
 */
public interface ImportConnector {
    /** Shown in headings. */
    public val displayName: String

    /**
     * Whether this connector can open with the import-code lane ([startCode]/[isApproved]/
     * [completeCode]). A connector without it is address + [secretLabel] only.
     */
    public val supportsCodeLane: Boolean

    /**
     * Label for a username field asked for before the secret, or null when the connector
     * asks for no username.
     */
    public val usernameLabel: String? get() = null

    /** Label under the connector's secret field. */
    public val secretLabel: String?

    /**
     * A disclaimer rendered under the address + credentials form. Null, the default, renders
     * nothing.
     */
    public val disclaimer: String? get() = null

    /** Placeholder shown in the address field before the viewer types. */
    public val addressPlaceholder: String get() = DEFAULT_ADDRESS_PLACEHOLDER

    /**
     * Starts a code session and returns the code to show plus the secret to poll with.
     */
    public suspend fun startCode(): ImportCodeHandshake?

    /**
     * Whether the code session identified by [secret] has been approved.
     */
    public suspend fun isApproved(secret: String): Boolean?

    /**
     * Reads the servers the approved account links, after [isApproved] reports approval.
     */
    public suspend fun completeCode(secret: String): List<ImportServerOption>?

    /**
     * Opens the chosen account server, returning the library inventory to offer.
     */
    public suspend fun useAccountServer(option: ImportServerOption): ImportSource?

    /**
     * Opens a typed address with the given credentials, returning the library inventory to offer.
     */
    public suspend fun useAddress(
        baseUrl: String,
        username: String?,
        secret: String?,
    ): ImportSource?

    /** Presentation only: the message to show for [t]. */
    public fun errorMessage(t: Throwable): String

    /**
     * Reached as ImportConnector.DEFAULT_ADDRESS_PLACEHOLDER without an instance, so
     * implementations and callers share one text.
     */
    public companion object {
        /**
         * Shown by every connector that does not override [addressPlaceholder]. Changing it
         * changes the placeholder for all of those connectors at once. Being const, it is inlined
         * at compile time wherever it is referenced.
         */
        public const val DEFAULT_ADDRESS_PLACEHOLDER: String = "Server address, e.g. 192.168.1.20:32400"
    }
}
