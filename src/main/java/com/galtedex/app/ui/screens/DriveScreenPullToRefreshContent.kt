/*
 * Renders the drive screen as one scrolling list: a header, then fixed cards for the quark, uc and
 * xunlei accounts, then one row per entry in others. The MutableState flags and login callbacks
 * are never read here, only forwarded to the card builders, so the caller owns cloud and sheet
 * visibility. The list shares scrolling with the top app bar through its nested scroll connection.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp

import com.galtedex.app.ui.theme.techBackground
import com.galtedex.app.ui.viewmodel.DriveQuotaViewModel
import com.galtedex.app.ui.viewmodel.QuarkCloudViewModel
import com.galtedex.app.ui.viewmodel.UCCoudViewModel

import kotlin.Unit

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun BoxScope.DriveScreenPullToRefreshContent(
    modifier: Modifier,
    scrollBehavior: TopAppBarScrollBehavior,
    quark: DriveAccount,
    driveQuotaViewModel: DriveQuotaViewModel,
    quarkCloudViewModel: QuarkCloudViewModel,
    showCloud: MutableState<Boolean>,
    onQuarkLogin: () -> Unit,
    uc: DriveAccount,
    ucCloudViewModel: UCCoudViewModel,
    showUCCloud: MutableState<Boolean>,
    onUCLogin: () -> Unit,
    xunlei: DriveAccount,
    showXunleiCloud: MutableState<Boolean>,
    onXunleiLogin: () -> Unit,
    others: List<DriveAccount>,
    showQuarkSheet: MutableState<Boolean>,
    showUCSheet: MutableState<Boolean>,
    showXunleiSheet: MutableState<Boolean>,
) {
    // The nested scroll connection lets list scrolling drive the top app bar's scroll behavior,
    // and the 12dp bottom padding adds an end gap after the last row.
    LazyColumn(
        modifier = modifier.fillMaxSize()
            .background(techBackground)
            .nestedScroll(scrollBehavior.nestedScrollConnection),
        contentPadding = PaddingValues(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            DriveScreenHeader()
        }
        // Keys come from account ids, so ids must be distinct across these three cards and others,
        // because LazyColumn rejects duplicate keys.
        item(key = quark.id) {
            // The builder returns a content function, which is invoked here with this item scope.
            DriveQuarkCardItem(driveQuotaViewModel, quark, quarkCloudViewModel, showCloud, onQuarkLogin, showQuarkSheet)(this)
        }
        item(key = uc.id) {
            DriveUcCardItem(driveQuotaViewModel, uc, ucCloudViewModel, showUCCloud, onUCLogin, showUCSheet)(this)
        }
        item(key = xunlei.id) {
            DriveXunleiCardItem(driveQuotaViewModel, xunlei, showXunleiCloud, onXunleiLogin, showXunleiSheet)(this)
        }
        // Rows are built by index, and the key and content type for each index are derived from
        // others.
        items(others.size, DriveAccountKey({ it.id }, others), DriveAccountContentType(DriveAccountNoContentType, others)) {
            DriveAccountItem(others)(this, it)
        }
    }
}
