package com.galtedex.app.ui.screens

/** Default content type for account items: none. */
object DriveAccountNoContentType : (Any?) -> Nothing? {
    /**
     * Yields null for every item, whatever value is passed in.
     */
    override fun invoke(item: Any?) = null
}
