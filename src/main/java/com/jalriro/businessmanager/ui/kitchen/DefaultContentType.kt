/*
 * Returns null for every item, whatever value it is given.
 */
package com.jalriro.businessmanager.ui.kitchen

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
