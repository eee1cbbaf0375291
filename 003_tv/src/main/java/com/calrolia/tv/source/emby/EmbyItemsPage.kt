package com.calrolia.tv.source.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Paged items response: one page of [items] plus the server's [totalRecordCount]. */
@Serializable
internal data class EmbyItemsPage(
    @SerialName("Items") val items: List<EmbyItem> = emptyList(),
    @SerialName("TotalRecordCount") val totalRecordCount: Int = 0,
)
