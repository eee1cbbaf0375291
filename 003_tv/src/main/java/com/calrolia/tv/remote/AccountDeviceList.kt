/*
 * Serializable wrapper around a list of AccountDeviceRow entries.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * A missing devices field decodes as an empty list.
 */
@Serializable
data class AccountDeviceList(val devices: List<AccountDeviceRow> = emptyList())
