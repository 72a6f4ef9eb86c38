package com.galtedex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Lazy list item showing a plain account card without quota or actions. */
class DriveAccountItem(
    private val items: List<DriveAccount>
) {
    /**
     * Index must lie within items. No quota or callbacks are passed; padding matches the other
     * account cards.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = DriveAccountCard(
        account = items[index],
        modifier = Modifier.padding(horizontal = 20.dp),
    )
}
