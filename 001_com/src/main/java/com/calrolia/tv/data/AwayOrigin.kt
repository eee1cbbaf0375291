/*
 * Pairs an optional network key with whether the choice was automatic.
 */
package com.calrolia.tv.data

data class AwayOrigin(val networkKey: String?, val auto: Boolean)
