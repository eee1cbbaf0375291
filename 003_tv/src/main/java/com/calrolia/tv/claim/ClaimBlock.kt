package com.calrolia.tv.claim

/**
 * Why a TV cannot be claimed for a household yet.
 */
enum class ClaimBlock {
    NOT_ADMINISTRATOR,
    NOT_AT_HOME,
    NO_ACCOUNT,
}
