package com.calrolia.tv.ui.placeholder

/**
 * Context used when resolving a placeholder scene.
 */
class PlaceholderContext(
    val collectionType: String?,
    val libraryName: String? = null,
    val itemType: String? = null,
)
