/*
 * Renders the UC account as a padded card in a lazy list, with its quota taken from the shared
 * quota view model. While logged in, manage loads the UC cloud root and then raises showUCCloud,
 * and the menu raises showUCSheet. While logged out, manage calls onUCLogin and no menu callback
 * is given. Which branch is taken is decided on each recomposition from uc.isLoggedIn.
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
import com.galtedex.app.ui.viewmodel.UCCoudViewModel

/** Lazy list item showing the UC account card; opens the cloud browser when logged in, otherwise starts login. */
class DriveUcCardItem(
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val uc: DriveAccount,
    private val ucCloudViewModel: UCCoudViewModel,
    private val showUCCloud: MutableState<Boolean>,
    private val onUCLogin: () -> Unit,
    private val showUCSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DriveAccountCard(
            account = uc,
            modifier = Modifier.padding(horizontal = 20.dp),
            quota = driveQuotaViewModel.ucQuota.collectAsState().value,
            onManageClick = if (uc.isLoggedIn) {
                // Remembered against the view model and flag, so recomposition does not allocate a
                // new click lambda while those stay the same.
                remember(ucCloudViewModel, showUCCloud) {
                    {
                        // The load call comes first, so the browser opens with a root request
                        // already issued.
                        ucCloudViewModel.loadRoot()
                        showUCCloud.value = true
                    }
                }
            } else {
                onUCLogin
            },
            onMenuClick = if (uc.isLoggedIn) {
                // Remembered with no keys, so the lambda keeps the sheet flag captured when it was
                // first created.
                remember { { showUCSheet.value = true } }
            } else {
                null
            },
        )
    }
}
