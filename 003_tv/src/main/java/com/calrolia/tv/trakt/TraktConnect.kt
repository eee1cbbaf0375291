package com.calrolia.tv.trakt

/** Which step the Trakt connect flow is on. */
sealed interface TraktConnect {
    /**
     * Only Showing and Finished carry data: the device code, and the poll result that ended the
     * flow.
     */
    data object Idle : TraktConnect
    data object Requesting : TraktConnect
    data class Showing(val code: TraktDeviceCode) : TraktConnect
    data class Finished(val poll: TraktDevicePoll) : TraktConnect
}
