package com.calrolia.tv.setup

/**
 * Dev/test-only kill switch for sweep-based auto-discovery.
 *
 * Production: [override] is null and the env var is unset, so discovery runs unchanged.
 * Dev/test: set the env var to any value to turn discovery off, or set [override] from a
 * unit test.
 */
object JvmDiscovery {
    /**
     * Only presence of this variable matters, since its value is never inspected, and a non-null
     * [override] takes precedence over it.
     */
    const val NO_DISCOVERY_ENV: String = "CALROLIA_DEV_NO_DISCOVERY"

    /** Test/dev toggle — `true` forces discovery off, `false` forces it on, `null` defers to the env var. */
    @Volatile
    var override: Boolean? = null

    /** Is discovery turned off? [env] is injectable for unit-testing the env read. */
    fun isOff(env: (String) -> String? = System::getenv): Boolean =
        override ?: (env(NO_DISCOVERY_ENV) != null)
}
