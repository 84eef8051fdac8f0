package com.jalriro.businessmanager.ui.procurement

// Default content type for list items: none.
private object DefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Every item yields null, so no item is told apart by type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
