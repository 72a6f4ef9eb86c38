/*
 * Renders the Xunlei account as a padded card in a lazy list, with its quota taken from the shared
 * quota view model. Unlike the other provider items, it takes no cloud view model, so when logged
 * in the manage action only raises showXunleiCloud without requesting any listing. The menu raises
 * showXunleiSheet. When logged out, manage calls onXunleiLogin and the menu is omitted.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galtedex.app.ui.viewmodel.DriveQuotaViewModel

/** Lazy list item showing the Xunlei account card; opens the cloud browser when logged in, otherwise starts login. */
class DriveXunleiCardItem(
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val xunlei: DriveAccount,
    private val showXunleiCloud: MutableState<Boolean>,
    private val onXunleiLogin: () -> Unit,
    private val showXunleiSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DriveAccountCard(
            account = xunlei,
            modifier = Modifier.padding(horizontal = 20.dp),
            quota = driveQuotaViewModel.xunleiQuota.collectAsState().value,
            onManageClick = if (xunlei.isLoggedIn) {
                // Keyed only on the flag, since this is the only value the lambda uses.
                remember(showXunleiCloud) {
                    {
                        showXunleiCloud.value = true
                    }
                }
            } else {
                // The login callback is passed through as is, so tapping manage while logged out
                // starts login directly.
                onXunleiLogin
            },
            onMenuClick = if (xunlei.isLoggedIn) {
                remember { { showXunleiSheet.value = true } }
            } else {
                null
            },
        )
    }
}
