package com.calrolia.tv.remote

/**
 * The result of reading the account's device list. Distinct failure modes are kept apart
 * rather than collapsed into an empty list.
 */
sealed interface DeviceList {
    /** A successful read. */
    data class Known(val devices: List<AccountDeviceRow>) : DeviceList

    /** The device list is not supported. */
    data object Unsupported : DeviceList

    /** The session was rejected. */
    data object SessionRejected : DeviceList

    /** Signed out. */
    data object SignedOut : DeviceList

    /** The device list could not be read. */
    data class Unreachable(val message: String) : DeviceList
}
