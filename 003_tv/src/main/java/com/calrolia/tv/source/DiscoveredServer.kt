package com.calrolia.tv.source

/** A server found on the local network (or offered by an account): its name and base address. */
data class DiscoveredServer(val name: String, val address: String)
