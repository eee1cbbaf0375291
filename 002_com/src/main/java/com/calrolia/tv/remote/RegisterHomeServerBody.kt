package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/** Body that registers a home server by its name and LAN base URL. */
@Serializable
private data class RegisterHomeServerBody(val name: String, val lanBaseUrl: String)
