package com.calrolia.tv.purchased.delivery

import com.calrolia.tv.purchased.delivery.PurchaseListDelivery.Fetched
import com.calrolia.tv.purchased.delivery.PurchaseListDelivery.Outcome
import kotlin.coroutines.cancellation.CancellationException

/**
 * Asks each of [candidates] in turn for the purchase list, and hands the first list that comes
 * to [keep] (which returns its title count, or throws when the text is not a purchase list);
 * [remember] gets the address that gave it. Without a list, the outcome that tells the user the
 * most ([PurchaseListDelivery.moreInformative]); without any address, [Outcome.NoAddress].
 */
suspend fun fetchPurchaseList(
    source: PurchaseListSource,
    candidates: List<String>,
    keep: suspend (String) -> Int,
    remember: suspend (String) -> Unit = {},
): Outcome {
    var best: Outcome = Outcome.NoAddress
    for (base in candidates) {
        val outcome = when (val fetched = source.fetch(base)) {
            is Fetched.Body -> try {
                Outcome.Got(keep(fetched.bytes.decodeToString())).also { remember(base) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Outcome.Unreadable
            }
            Fetched.NoList -> Outcome.NoList
            Fetched.TooLarge -> Outcome.TooLarge
            Fetched.NotMine -> Outcome.NoComputer
        }
        if (outcome is Outcome.Got) return outcome
        best = PurchaseListDelivery.moreInformative(best, outcome)
    }
    return best
}

/**
 * Where to ask for the list: an address typed with its port is asked as typed (`http://` added
 * when missing); otherwise [PurchaseListDelivery.candidates] over the typed or remembered address
 * and the server's.
 */
fun purchaseListCandidates(
    typedOrSaved: String?,
    serverUrl: String?,
    isHomeNetworkUrl: (String) -> Boolean,
): List<String> {
    val typed = typedOrSaved?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
    val withScheme = typed?.let { if ("://" in it) it else "http://$it" }
    val asTyped = withScheme?.takeIf { runCatching { java.net.URI(it).port }.getOrDefault(-1) > 0 && isHomeNetworkUrl(it) }
    return (listOfNotNull(asTyped) + PurchaseListDelivery.candidates(typed.takeIf { asTyped == null }, serverUrl, isHomeNetworkUrl)).distinct()
}
