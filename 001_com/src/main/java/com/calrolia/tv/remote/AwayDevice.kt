package com.calrolia.tv.remote

/**
 * Which device the Watch-from-anywhere label is speaking for.
 */
enum class AwayDevice { TV, PHONE, PC, SHARING_PC }
