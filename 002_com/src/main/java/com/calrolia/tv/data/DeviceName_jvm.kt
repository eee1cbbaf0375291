/*
 * Supplies this platform's device name on the JVM.
 */
package com.calrolia.tv.data

import java.net.InetAddress

/**
 * Tries the local host name, then COMPUTERNAME, skipping failed or blank values, else "Calrolia
 * PC".
 */
internal actual fun deviceName(): String =
    runCatching { InetAddress.getLocalHost().hostName.trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
        ?: System.getenv("COMPUTERNAME")?.trim()?.takeIf { it.isNotEmpty() }
        ?: "Calrolia PC"
