package com.jalriro.businessmanager.ui.shopping

/**
 * A content type function that gives null for every item, whatever its type.
 */
object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
