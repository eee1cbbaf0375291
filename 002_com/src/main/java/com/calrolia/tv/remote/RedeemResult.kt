/*
 * Serializable result carrying an account ID, session token and entitlement flag, plus optional
 * paired server details.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * Both pairing fields default to null, so decoding still succeeds when either one is missing from
 * the input.
 */
@Serializable
data class RedeemResult(
    val accountId: String,
    val sessionToken: String,
    val entitled: Boolean,
    val homeServer: PairedHomeServer? = null,
    val scopedJellyfin: PairedScopedJellyfin? = null,
)
