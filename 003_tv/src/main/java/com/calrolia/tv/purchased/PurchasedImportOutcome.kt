package com.calrolia.tv.purchased

/**
 * What the import did.
 */
sealed interface PurchasedImportOutcome {

    /** The import was applied; [summary] describes it and [text] carries the details. */
    data class Applied(val summary: String, val text: String) : PurchasedImportOutcome

    /** The import was planned but not applied. */
    data class Planned(val summary: String, val text: String) : PurchasedImportOutcome

    /** The import was refused, with the reason in [message]. */
    data class Refused(val message: String) : PurchasedImportOutcome

    /** The import is not supported. */
    data object Unsupported : PurchasedImportOutcome

    /** The import source could not be reached, with the reason in [message]. */
    data class Unreachable(val message: String) : PurchasedImportOutcome
}
