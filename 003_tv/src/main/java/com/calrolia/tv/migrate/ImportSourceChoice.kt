package com.calrolia.tv.migrate

/**
 * The connectors available as an import source: none, exactly one, or several.
 */
sealed interface ImportSourceChoice {
    data object None : ImportSourceChoice
    /**
     * Exactly one connector is available, so nothing needs choosing.
     */
    data class Only(val connector: ImportConnector) : ImportSourceChoice
    data class Several(val connectors: List<ImportConnector>) : ImportSourceChoice
}
