package com.calrolia.tv.data

/** One third-party component Calrolia is built on, and the licence it is used under. */
data class Attribution(val name: String, val license: String, val url: String)
