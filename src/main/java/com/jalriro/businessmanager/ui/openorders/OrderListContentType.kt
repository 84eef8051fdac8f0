package com.jalriro.businessmanager.ui.openorders

// Items of the order list carry no content type.
object OrderListContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no content type is set.
     */
    override fun invoke(item: Any?): Nothing? = null
}
