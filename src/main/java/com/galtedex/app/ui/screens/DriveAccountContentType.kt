package com.galtedex.app.ui.screens

/** Maps a lazy list index to the content type of the account at that position. */
class DriveAccountContentType(
    private val contentType: (DriveAccount) -> Any?,
    private val items: List<DriveAccount>
) : (Int) -> Any? {
    /**
     * Index must lie within items; equal types let compositions be reused.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
