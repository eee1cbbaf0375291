package com.calrolia.tv.source.plex

import kotlinx.serialization.Serializable

/** One way to reach a Plex server. */
@Serializable
data class ConnectionDto(
    val uri: String? = null,
    val address: String? = null,
    @Serializable(FlexInt::class) val port: Int? = null,
    // FlexBoolean accepts both "0"/"1" and "true"/"false" forms.
    @Serializable(FlexBoolean::class) val local: Boolean? = null,
    // May be missing entirely; it is then left null.
    @Serializable(FlexBoolean::class) val relay: Boolean? = null,
)
