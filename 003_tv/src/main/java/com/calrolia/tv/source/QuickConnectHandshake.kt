package com.calrolia.tv.source

/** An in-flight Quick Connect handshake: the code shown to the user and its secret. */
data class QuickConnectHandshake(val code: String, val secret: String)
