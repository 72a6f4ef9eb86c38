/*
 * Renders the Quark account as a padded card in a lazy list, with its quota read from the shared
 * quota view model so the card recomposes when that value changes. If the account is logged in,
 * the manage action asks the cloud view model to load the root and then sets the caller-owned
 * showCloud flag, and the menu action sets showQuarkSheet. If it is logged out, manage falls
 * through to onQuarkLogin and the menu is left out.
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
import com.galtedex.app.ui.viewmodel.QuarkCloudViewModel

/** Lazy list item showing the Quark account card; opens the cloud browser when logged in, otherwise starts login. */
class DriveQuarkCardItem(
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val quark: DriveAccount,
    private val quarkCloudViewModel: QuarkCloudViewModel,
    private val showCloud: MutableState<Boolean>,
    private val onQuarkLogin: () -> Unit,
    private val showQuarkSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DriveAccountCard(
            account = quark,
            modifier = Modifier.padding(horizontal = 20.dp),
            quota = driveQuotaViewModel.quarkQuota.collectAsState().value,
            onManageClick = if (quark.isLoggedIn) {
                // Keyed on the view model and the flag, so the same lambda is reused across
                // recompositions until either one changes.
                remember(quarkCloudViewModel, showCloud) {
                    {
                        // The root listing is requested before the flag is raised, so loading has
                        // already started when the browser opens.
                        quarkCloudViewModel.loadRoot()
                        showCloud.value = true
                    }
                }
            } else {
                onQuarkLogin
            },
            onMenuClick = if (quark.isLoggedIn) {
                remember { { showQuarkSheet.value = true } }
            } else {
                // Passing null instead of a lambda lets the card omit its menu while logged out.
                null
            },
        )
    }
}
