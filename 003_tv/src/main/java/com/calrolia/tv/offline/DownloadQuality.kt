package com.calrolia.tv.offline

// The quality ceiling the user chooses for a download. `null` ceiling (not a
// numeric bitrate) means "no ceiling": keep the source untouched.
enum class DownloadQuality(val ceilingBps: Long?) {
    ORIGINAL(null),
    HIGH(8_000_000),
    MEDIUM(4_000_000),
    LOW(1_500_000),
    ;

    companion object {
        /**
         * New downloads are capped at 8 Mbps unless another quality is chosen.
         */
        val DEFAULT = HIGH
    }
}
