package com.jalriro.businessmanager.ui.kitchen

object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever its value.
     */
    override fun invoke(p1: Any?): Any? = null
}
