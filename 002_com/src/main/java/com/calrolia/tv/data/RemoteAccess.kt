package com.calrolia.tv.data

/**
 * Remote access details: the funnel hostname together with the scoped
 * token used against it.
 */
data class RemoteAccess(
    val funnelHostname: String,
    val scopedToken: String,
    /** The scoped bucket owner's user id, used to key the credential
     *  store. Null when it is not known. */
    val scopedUserId: String?,
)
