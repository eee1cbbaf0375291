/*
 * Holds one Plex response container decoded with kotlinx.serialization. Missing scalar keys become
 * null and missing Directory, Metadata or Setting arrays become empty lists. Several numeric and
 * boolean fields go through the Flex serializers.
 */
package com.calrolia.tv.source.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlexMediaContainer(
    @Serializable(with = FlexInt::class) val size: Int? = null,
    @Serializable(with = FlexInt::class) val totalSize: Int? = null,
    @Serializable(with = FlexInt::class) val offset: Int? = null,
    val title1: String? = null,
    @SerialName("librarySectionID") @Serializable(with = FlexString::class) val librarySectionId: String? = null,
    val librarySectionTitle: String? = null,
    val machineIdentifier: String? = null,
    val version: String? = null,
    @Serializable(with = FlexBoolean::class) val claimed: Boolean? = null,
    @Serializable(with = FlexInt::class) val generalDecisionCode: Int? = null,
    val generalDecisionText: String? = null,
    @Serializable(with = FlexInt::class) val mdeDecisionCode: Int? = null,
    val mdeDecisionText: String? = null,
    @SerialName("Directory") val directory: List<PlexDirectory> = emptyList(),
    @SerialName("Metadata") val metadata: List<PlexMetadata> = emptyList(),
    @SerialName("Setting") val setting: List<PlexSetting> = emptyList(),
) {
    /**
     * The mde code wins whenever it is present. For example, mdeDecisionCode = null with
     * generalDecisionCode = 2000 yields 2000.
     */
    val decisionCode: Int? get() = mdeDecisionCode ?: generalDecisionCode
    /**
     * The text falls back separately from decisionCode, so the code and the text may come from
     * different sources.
     */
    val decisionText: String? get() = mdeDecisionText ?: generalDecisionText
}
