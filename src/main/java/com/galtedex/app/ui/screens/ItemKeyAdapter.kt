/*
 * Applies the key function to the task at the given index; an index outside items throws.
 */
package com.galtedex.app.ui.screens

import com.galtedex.app.data.db.DownloadTaskEntity

class ItemKeyAdapter(
    private val key: (DownloadTaskEntity) -> Any,
    private val items: List<DownloadTaskEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val task = items[index]
        return key(task)
    }
}
