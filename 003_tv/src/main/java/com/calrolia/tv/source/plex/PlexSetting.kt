/*
 * Decodes one setting entry with kotlinx.serialization; absent fields take their defaults, and
 * value and default are decoded through FlexString.
 */
package com.calrolia.tv.source.plex

import kotlinx.serialization.Serializable

@Serializable
data class PlexSetting(
    val id: String = "",
    val label: String? = null,
    val type: String? = null,
    @Serializable(with = FlexString::class) val value: String? = null,
    @Serializable(with = FlexString::class) val default: String? = null,
)
