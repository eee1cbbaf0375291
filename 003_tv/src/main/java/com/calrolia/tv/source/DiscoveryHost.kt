package com.calrolia.tv.source

import java.net.InetAddress

/**
 * The setting `calrolia.discovery.host`: discovery sends its probe to that host alone (e.g. 127.0.0.1) instead of
 * the network's broadcast addresses. Null when it is not set; empty when the host can't be resolved.
 */
fun discoveryHostTargets(): List<InetAddress>? =
    System.getProperty("calrolia.discovery.host")?.let { host -> listOfNotNull(runCatching { InetAddress.getByName(host) }.getOrNull()) }
