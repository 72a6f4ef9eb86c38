package com.galtedex.app.ui.screens

/** Maps a lazy list index to the key of the account at that position. */
class DriveAccountKey(
    private val key: (DriveAccount) -> Any,
    private val items: List<DriveAccount>
) : (Int) -> Any {
    /**
     * Index must lie within items; lazy lists require unique keys.
     */
    override fun invoke(index: Int) = key(items[index])
}
