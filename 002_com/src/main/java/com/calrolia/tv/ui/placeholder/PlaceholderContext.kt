package com.calrolia.tv.ui.placeholder

/**
 * Extra fields the placeholder uses beyond the title: the collection type of the item's
 * library, the library name and the item type.
 */
class PlaceholderContext(
    val collectionType: String?,
    val libraryName: String? = null,
    val itemType: String? = null,
)
