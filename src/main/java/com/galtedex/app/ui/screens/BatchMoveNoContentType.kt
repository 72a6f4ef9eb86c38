/*
 * Function object that ignores its argument and always returns null, for any item.
 */
package com.galtedex.app.ui.screens

internal object BatchMoveNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
