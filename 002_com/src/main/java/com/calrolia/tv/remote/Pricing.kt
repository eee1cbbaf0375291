package com.calrolia.tv.remote

/**
 * User-facing pricing copy.
 */
object Pricing {
    /**
     * PRICE_LINE repeats this amount as text, so change both together.
     */
    const val ONE_TIME_UNLOCK = "$19.99"
    const val TAGLINE = "One-time unlock, never a subscription."
    const val PRICE_LINE = "$19.99 one-time - watch from anywhere."

    /** The amount to show: the store's own price when it gave one, else [ONE_TIME_UNLOCK]. */
    fun amount(storePrice: String?): String = storePrice?.trim()?.takeIf { it.isNotEmpty() } ?: ONE_TIME_UNLOCK

    /** [PRICE_LINE], carrying the store's own price when it gave one. */
    fun priceLine(storePrice: String?): String = "${amount(storePrice)} one-time - watch from anywhere."
}
