package com.calrolia.tv.remote

/** A network address in CIDR prefix notation. */
data class LocalCidr(val address: String, val prefixLength: Int)
