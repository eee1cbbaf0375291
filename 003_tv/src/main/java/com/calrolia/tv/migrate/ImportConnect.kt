package com.calrolia.tv.migrate

/**
 * Decides how the "Servers on this account" block is shown, from how many servers there are.
 */
public fun importServerChoiceFor(options: List<ImportServerOption>): ImportServerChoice = when {
    options.isEmpty() -> ImportServerChoice.None
    // Size is checked to be exactly one first, so single() cannot throw here.
    options.size == 1 -> ImportServerChoice.Only(options.single())
    else -> ImportServerChoice.Several(options)
}

/**
 * The name the heading uses: the single connector's display name, or "another server" otherwise.
 */
public fun importSourceHeadingName(connectors: List<ImportConnector>): String =
    (importSourceChoiceFor(connectors) as? ImportSourceChoice.Only)?.connector?.displayName ?: "another server"

/**
 * Chooses how the connect screen offers import sources.
 *
 * Exactly one connector is chosen for the viewer; two or more surface an explicit choice between
 * them; zero leaves the caller to offer its own fallback.
 */
public fun importSourceChoiceFor(connectors: List<ImportConnector>): ImportSourceChoice = when {
    // None and Several both leave [importSourceHeadingName] falling back to "another server"; only
    // Only names a connector.
    connectors.isEmpty() -> ImportSourceChoice.None
    // Size is checked to be exactly one first, so single() cannot throw here.
    connectors.size == 1 -> ImportSourceChoice.Only(connectors.single())
    else -> ImportSourceChoice.Several(connectors)
}
