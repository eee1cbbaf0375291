/*
 * Sealed, so a when over these cases can be exhaustive; eight are stateless data objects and one
 * carries a hostname.
 */
package com.calrolia.tv.remote

/**
 * Outcome of refreshing the stored Funnel hostname.
 */
sealed interface FunnelRefresh {
    data object NoBundle : FunnelRefresh

    data object NoSession : FunnelRefresh

    data object NeedsSignIn : FunnelRefresh

    data object Unreachable : FunnelRefresh

    data object NoRow : FunnelRefresh

    data object NotPublished : FunnelRefresh

    data object Unchanged : FunnelRefresh

    data object Unverified : FunnelRefresh

    /**
     * Only case with data: the funnelHostname string.
     */
    data class Repaired(val funnelHostname: String) : FunnelRefresh
}
