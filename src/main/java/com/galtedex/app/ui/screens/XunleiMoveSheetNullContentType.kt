/*
 * A content-type function that returns null for every item, so all rows share the default type.
 */
package com.galtedex.app.ui.screens

internal val XunleiMoveSheetNullContentType: (Any) -> Nothing? = { null }
