package com.calrolia.tv.remote

/**
 * Whose remote row the account's answer is ([AccountSummary.rowOwnership]): [Ours] names this
 * household's server, [Elected] is the one picked among several when none names ours, [Foreign]
 * is another server's row and says nothing about this household.
 */
enum class AwayRowOwnership {
    Ours,
    Elected,
    Foreign;

    /** Only a row that is ours, or elected for us, may drive the Away card. */
    val speaksForThisHousehold: Boolean get() = this != Foreign
}
