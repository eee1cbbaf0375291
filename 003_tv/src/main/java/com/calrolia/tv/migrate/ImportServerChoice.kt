package com.calrolia.tv.migrate

/**
 * What the "Servers on this account" block should show, decided from how many servers the
 * account links.
 */
public sealed interface ImportServerChoice {
    /** The account links no servers. */
    public data object None : ImportServerChoice

    /** Exactly one linked server. */
    public data class Only(val option: ImportServerOption) : ImportServerChoice

    /** Two or more linked servers to choose between. */
    public data class Several(val options: List<ImportServerOption>) : ImportServerChoice
}
