package com.calrolia.tv.remote

/** Desired ingress mode, each with its wire value. */
enum class DesiredIngress(val wire: String) { Funnel("funnel"), Off("off") }
