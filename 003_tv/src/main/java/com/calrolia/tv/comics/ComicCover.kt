package com.calrolia.tv.comics

/**
 * A comic cover ready to hand to the image loader: the [model] to load, plus an optional crop
 * narrowing the decode for spreads.
 */
data class ComicCover(
    val model: Any,
    val crop: SpreadCrop? = null,
)
