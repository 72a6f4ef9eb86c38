package com.galtedex.app.ui.screens

/**
 * Returns null for every item, so all list items share one content type.
 */
object NullContentType : (kotlin.Any?) -> kotlin.Any? {
    override fun invoke(item: kotlin.Any?): kotlin.Any? {
        return null
    }
}
