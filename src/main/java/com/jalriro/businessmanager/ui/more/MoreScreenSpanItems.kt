/*
 * Adapts a per-item span lambda to the index-based form that a lazy grid span callback takes, by
 * passing items[index] along with the scope. An out-of-range index throws.
 */
package com.jalriro.businessmanager.ui.more

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MoreScreenSpanItems<T>(
    private val span: (LazyGridItemSpanScope, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
