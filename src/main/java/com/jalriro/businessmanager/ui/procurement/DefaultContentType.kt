package com.jalriro.businessmanager.ui.procurement

// Default content type for list items: none.
private object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item yields null, so no item is told apart by type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
