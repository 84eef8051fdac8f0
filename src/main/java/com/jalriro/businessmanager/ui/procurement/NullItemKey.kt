/*
 * Content-type function that returns null for every item it receives.
 */
package com.jalriro.businessmanager.ui.procurement

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
