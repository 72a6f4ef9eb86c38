/*
 * A content-type function that returns null for every file, so all items share one content type.
 */
package com.galtedex.app.ui.screens

import com.galtedex.app.data.network.model.ShareFile

@Suppress("FunctionName", "ClassName")
object UCMoveSheetNoContentType : (ShareFile) -> Any? {
    override fun invoke(
        item: ShareFile
    ): Nothing? {
        return null
    }
}
