package com.calrolia.tv.library

import com.calrolia.tv.model.Library

/**
 * The Continue Watching menu row: the titles left part-way, from every library, as one synthetic
 * view (collection type "resume", which the menu pins and the wall shows without sort or filter).
 */
object ResumeFeed {

    /** The menu row's id. */
    const val ID: String = "__resume__"

    /** The menu row's visible label. */
    const val LABEL: String = "Continue Watching"

    /** The collection type carried on the synthetic [ROW]. */
    const val COLLECTION_TYPE: String = "resume"

    /** The synthetic menu entry. */
    val ROW = Library(ID, LABEL, COLLECTION_TYPE)
}
