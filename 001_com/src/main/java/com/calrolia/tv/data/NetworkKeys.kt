package com.calrolia.tv.data

import java.security.MessageDigest

/**
 * Stable network keys built from a one-way SHA-256 digest of the connected
 * network's identity (gateway IP, DNS servers, DHCP domain).
 */
object NetworkKeys {

    /**
     * A key for Wi-Fi: `wifi:` plus the digest of a canonical signature built
     * from the gateways, DNS servers, and DHCP domain. Inputs are trimmed,
     * lowercased, and sorted so entry order doesn't change the key. With no
     * signature at all it falls back to the stable bucket `"wifi"`.
     */
    fun wifi(gateways: List<String>, dnsServers: List<String>, domains: String?): String {
        // Tags keep the same address as gateway and as DNS server distinct after sorting;
        // duplicates within one list are kept, so they change the key.
        val parts = buildList {
            gateways.mapNotNull { it.trim().lowercase().takeIf(String::isNotEmpty) }
                .forEach { add("gw=$it") }
            dnsServers.mapNotNull { it.trim().lowercase().takeIf(String::isNotEmpty) }
                .forEach { add("dns=$it") }
            domains?.trim()?.lowercase()?.takeIf(String::isNotEmpty)
                ?.let { add("dom=$it") }
        }.sorted()
        // The fallback lacks the colon, so it never equals a hashed key; every network without a
        // signature shares this one bucket.
        return if (parts.isEmpty()) WIFI_FALLBACK
        else WIFI_PREFIX + shortHash(parts.joinToString("|"))
    }

    /**
     * A per-carrier key: `cell:` plus the digest of the trimmed operator name.
     * With no operator it falls back to the stable bucket `"cell"`.
     */
    fun cell(operator: String?): String {
        val trimmed = operator?.trim()?.takeIf { it.isNotEmpty() }
        // Unlike Wi-Fi inputs, the name is not lowercased, so operator names differing only in
        // case get different keys.
        return if (trimmed != null) CELL_PREFIX + shortHash(trimmed) else CELL_FALLBACK
    }

    /** First 12 hex characters of the SHA-256 digest of [value]. */
    fun shortHash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(12)

    private const val WIFI_PREFIX = "wifi:"
    private const val CELL_PREFIX = "cell:"
    private const val WIFI_FALLBACK = "wifi"
    private const val CELL_FALLBACK = "cell"
}
