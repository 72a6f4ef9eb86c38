/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.galtedex.app.ui.screens

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
