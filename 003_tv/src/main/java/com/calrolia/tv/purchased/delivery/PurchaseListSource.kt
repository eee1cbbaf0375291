package com.calrolia.tv.purchased.delivery

/**
 * Fetches the purchase list from one host, kept apart from [PurchaseListDelivery] so the logic
 * around it can be tested without a network.
 */
interface PurchaseListSource {

    /** One host, one request. */
    suspend fun fetch(baseUrl: String): PurchaseListDelivery.Fetched
}
