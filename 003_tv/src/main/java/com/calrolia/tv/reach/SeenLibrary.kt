/*
 * Serializable record of a library name and optional collection type.
 */
package com.calrolia.tv.reach

import kotlinx.serialization.Serializable

/**
 * A missing collectionType decodes as null.
 */
@Serializable
data class SeenLibrary(
    val name: String,
    val collectionType: String? = null,
)
