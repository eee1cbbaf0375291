/*
 * Adapts a span function over scope, index and item to the scope-and-index form by looking the
 * item up on each call.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class FolderItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
