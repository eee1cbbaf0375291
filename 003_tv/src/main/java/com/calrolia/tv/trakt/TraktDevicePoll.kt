package com.calrolia.tv.trakt

/** How one poll of a device code came out. */
sealed interface TraktDevicePoll {
    /**
     * Pending, SlowDown and Offline leave the code in play. Every other outcome ends this device
     * code.
     */
    data object Pending : TraktDevicePoll
    data object SlowDown : TraktDevicePoll
    data object Expired : TraktDevicePoll
    data object Denied : TraktDevicePoll
    data object Invalid : TraktDevicePoll
    data object AlreadyUsed : TraktDevicePoll
    data class Approved(val credential: TraktCredential) : TraktDevicePoll
    data object Offline : TraktDevicePoll
}
