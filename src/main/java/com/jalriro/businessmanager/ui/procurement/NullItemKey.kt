package com.jalriro.businessmanager.ui.procurement

/**
 * Maps every item to null, whatever the item is.
 */
private object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
