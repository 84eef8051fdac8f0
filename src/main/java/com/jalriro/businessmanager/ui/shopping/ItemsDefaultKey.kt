package com.jalriro.businessmanager.ui.shopping

/**
 * A key function that gives null for every item, whatever its type.
 */
object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
