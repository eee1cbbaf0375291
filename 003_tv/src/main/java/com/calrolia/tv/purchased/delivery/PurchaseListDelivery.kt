package com.calrolia.tv.purchased.delivery

import com.calrolia.tv.setup.COMPANION_LAN_PORT
import com.calrolia.tv.setup.companionUrlFor

/**
 * Fetching the purchase list from Calrolia on the user's computer over the home network:
 * where to ask, what a single host answered, and what to tell the user.
 */
object PurchaseListDelivery {

    /** The path the computer serves the purchase list on. */
    const val PATH = "/calrolia/purchases"

    const val PRODUCT_HUB = "calrolia-hub"

    /** Largest purchase list accepted, in bytes. */
    const val MAX_BYTES: Long = 16L * 1024 * 1024

    const val NOT_FOUND =
        "Couldn't find your computer. Open Calrolia on it and allow it through the Windows firewall, " +
            "then try again - or type its address below"

    const val IDLE = "From Calrolia on the computer where you brought your purchases in"

    const val LABEL = "Get my purchase list from my computer"

    const val TYPE_ADDRESS_LABEL = "Type your computer's address"
    const val TYPE_ADDRESS_PLACEHOLDER = "192.168.1.20"
    const val TRY_ADDRESS_LABEL = "Try this address"

    /**
     * Places to ask for a list, best first: the saved address, then the Jellyfin host.
     *
     * `null` and blank entries are dropped, each remaining one is turned into a companion URL on
     * [port] (entries that can't be are dropped too), and only URLs that [isHomeNetworkUrl]
     * accepts are kept, without duplicates.
     */
    fun candidates(
        savedAddress: String?,
        jellyfinBaseUrl: String?,
        isHomeNetworkUrl: (String) -> Boolean,
        port: Int = COMPANION_LAN_PORT,
    ): List<String> = listOf(savedAddress, jellyfinBaseUrl)
        .mapNotNull { it?.trim() }
        .filter { it.isNotEmpty() }
        .mapNotNull { companionUrlFor(it, port) }
        .filter(isHomeNetworkUrl)
        .distinct()

    /** What one host gave us. */
    sealed interface Fetched {
        data object NoList : Fetched

        data object NotMine : Fetched

        data class Body(val bytes: ByteArray) : Fetched {
            /**
             * Two bodies are equal only when they are the same object, even if their bytes match.
             * The content-based hash stays consistent with that.
             */
            override fun equals(other: Any?) = this === other
            override fun hashCode() = bytes.contentHashCode()
        }

        /** Bigger than [MAX_BYTES]. */
        data object TooLarge : Fetched
    }

    sealed interface Outcome {
        data class Got(val titles: Int) : Outcome

        data object NoAddress : Outcome
        data object NoComputer : Outcome
        data object NoList : Outcome
        data object Unreadable : Outcome
        data object TooLarge : Outcome
    }

    fun urlFor(base: String): String = "${base.trimEnd('/')}$PATH"

    /** Of two outcomes, keeps the one that tells the user the most; `a` wins a tie. */
    fun moreInformative(a: Outcome, b: Outcome): Outcome = if (rank(a) >= rank(b)) a else b

    /**
     * Higher ranks tell the user more, so a list that was found but was too large or unreadable
     * beats finding no computer at all. For example, moreInformative(NoComputer, NoList) returns
     * NoList.
     */
    private fun rank(o: Outcome): Int = when (o) {
        is Outcome.Got -> 5
        Outcome.NoList -> 4
        Outcome.TooLarge -> 3
        Outcome.Unreadable -> 2
        Outcome.NoComputer -> 1
        Outcome.NoAddress -> 0
    }

    /** What to say under the button. */
    fun hint(outcome: Outcome?, busy: Boolean): String = when {
        // Busy wins over any earlier outcome, so the last result is hidden while a new attempt
        // runs.
        busy -> "Looking for your computer..."
        outcome == null -> IDLE
        outcome is Outcome.Got && outcome.titles == 1 -> "Got 1 title - turn on the rows you want"
        outcome is Outcome.Got -> "Got ${outcome.titles} titles - turn on the rows you want"
        outcome is Outcome.NoList -> "Your computer has no purchase list yet. Bring one in there first, under Settings"
        outcome is Outcome.Unreadable -> "Your computer answered with something Calrolia couldn't read"
        // NoComputer and NoAddress both fall through to NOT_FOUND.
        outcome is Outcome.TooLarge -> "That list is too big to be a purchase list"
        else -> NOT_FOUND
    }

    /** Whether to offer typing the computer's address: after any attempt that didn't get a list. */
    fun offersTypedAddress(outcome: Outcome?): Boolean = outcome != null && outcome !is Outcome.Got
}
