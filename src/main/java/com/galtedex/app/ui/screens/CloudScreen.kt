/*
 * Builds the cloud tab. CloudScreen maps the three account entities into DriveAccount values and
 * keeps which drive's browser is open in saveable flags. It draws either that browser or the
 * pull-to-refresh list of drive cards. Quotas are refreshed whenever any account entity changes
 * and on each pull. Each drive also has an account sheet, whose flag is passed down to the card
 * list and cleared by the sheet itself. DriveAccountCard and DriveScreenHeader are the pieces
 * shared with the card list.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.galtedex.app.ui.screens

import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galtedex.app.data.db.QuarkAccountEntity
import com.galtedex.app.data.db.UCAccountEntity
import com.galtedex.app.data.db.XunleiAccountEntity
import com.galtedex.app.data.network.model.DriveQuota
import com.galtedex.app.ui.theme.techCyan
import com.galtedex.app.ui.viewmodel.DriveQuotaViewModel
import com.galtedex.app.ui.viewmodel.QuarkCloudViewModel
import com.galtedex.app.ui.viewmodel.UCCoudViewModel
import com.galtedex.app.ui.viewmodel.XunleiCloudViewModel

/** One drive's account as the cloud tab shows it: [title] names the drive, [name] the account (null: logged out). */
data class DriveAccount(val id: String, val title: String, val name: String?) {
    /**
     * Logged in means only that a name is present; id and title play no part.
     */
    val isLoggedIn: Boolean get() = name != null
}

/**
 * Secondary text color used by the sheet, the header and the cards here.
 */
internal object IosColors {
    val TextSecondary = Color(0xFF8E8E93)
}

/**
 * The cloud tab: a card per drive with its quota (pull to refresh); a logged-in card opens the drive's
 * browser in place of the cards, a logged-out one the login; a card's menu opens its account sheet.
 */
@Composable
fun CloudScreen(
    quarkCloudViewModel: QuarkCloudViewModel,
    xunleiCloudViewModel: XunleiCloudViewModel,
    ucCloudViewModel: UCCoudViewModel,
    driveQuotaViewModel: DriveQuotaViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
    quarkAccount: QuarkAccountEntity?,
    ucAccount: UCAccountEntity?,
    xunleiAccount: XunleiAccountEntity?,
    onQuarkLogin: () -> Unit,
    onUCLogin: () -> Unit,
    onXunleiLogin: () -> Unit,
    onQuarkLogout: () -> Unit,
    onUCLogout: () -> Unit,
    onXunleiLogout: () -> Unit,
) {
    // Quark and UC take the nickname as the account name, while Xunlei takes the username.
    val quark = DriveAccount("quark", "夸克网盘", quarkAccount?.nickname)
    val uc = DriveAccount("uc", "UC网盘", ucAccount?.nickname)
    val xunlei = DriveAccount("xunlei", "迅雷云盘", xunleiAccount?.username)
    // Browser flags survive configuration changes through rememberSaveable.
    val showCloud = rememberSaveable { mutableStateOf(false) }
    val showUCCloud = rememberSaveable { mutableStateOf(false) }
    val showXunleiCloud = rememberSaveable { mutableStateOf(false) }
    // Sheet flags use plain remember, so an open sheet closes when the activity is recreated.
    val showQuarkSheet = remember { mutableStateOf(false) }
    val showUCSheet = remember { mutableStateOf(false) }
    val showXunleiSheet = remember { mutableStateOf(false) }
    // Keyed on all three entities, so the quota refresh runs on first composition and again after
    // any login, logout or account switch.
    LaunchedEffect(quarkAccount, ucAccount, xunleiAccount) { driveQuotaViewModel.refresh() }
    // Clears every browser flag, so whichever browser calls it returns to the cards.
    val closeBrowser = { listOf(showCloud, showUCCloud, showXunleiCloud).forEach { it.value = false } }
    when {
        // Checked in order Quark, UC, Xunlei. A browser shows only while its flag is set and its
        // account is logged in, so a logout falls back to the cards even with the flag still true.
        // The list state and flags are remembered per branch and reset once the branch leaves.
        showCloud.value && quark.isLoggedIn -> CloudDriveBody(
            quarkCloudViewModel.state.collectAsState(), closeBrowser, quarkCloudViewModel, rememberLazyListState(), remember { mutableStateOf(false) },
        )()
        // UC's browser takes two remembered flags where Quark's takes one.
        showUCCloud.value && uc.isLoggedIn -> UCCoudScreenContent(
            ucCloudViewModel.state.collectAsState(), closeBrowser, ucCloudViewModel, rememberLazyListState(),
            remember { mutableStateOf(false) }, remember { mutableStateOf(false) },
        )()
        // Xunlei's browser is built as an object whose Content() is called, not invoked directly.
        showXunleiCloud.value && xunlei.isLoggedIn -> XunleiCloudScreenContent(
            xunleiCloudViewModel.state.collectAsState(), closeBrowser, xunleiCloudViewModel, rememberLazyListState(),
            remember { mutableStateOf(false) }, remember { mutableStateOf(false) },
        ).Content()
        else -> PullToRefreshBox(driveQuotaViewModel.refreshing, driveQuotaViewModel::refresh) {
            // The card list receives the browser and sheet flags to set, and an empty list of
            // other drives.
            DriveScreenPullToRefreshContent(
                modifier = Modifier, scrollBehavior = scrollBehavior,
                quark = quark, driveQuotaViewModel = driveQuotaViewModel, quarkCloudViewModel = quarkCloudViewModel,
                showCloud = showCloud, onQuarkLogin = onQuarkLogin,
                uc = uc, ucCloudViewModel = ucCloudViewModel, showUCCloud = showUCCloud, onUCLogin = onUCLogin,
                xunlei = xunlei, showXunleiCloud = showXunleiCloud, onXunleiLogin = onXunleiLogin,
                others = emptyList(),
                showQuarkSheet = showQuarkSheet, showUCSheet = showUCSheet, showXunleiSheet = showXunleiSheet,
            )
        }
    }
    // The sheets are composed after the when, in every branch, so each shows whenever its own flag
    // and login allow it.
    AccountSheet(quark, showQuarkSheet, onQuarkLogin, onQuarkLogout)
    AccountSheet(uc, showUCSheet, onUCLogin, onUCLogout)
    AccountSheet(xunlei, showXunleiSheet, onXunleiLogin, onXunleiLogout)
}

/** The account sheet of a logged-in drive: switch account (the login again) or log out. */
@Composable
private fun AccountSheet(account: DriveAccount, show: MutableState<Boolean>, onLogin: () -> Unit, onLogout: () -> Unit) {
    // Nothing is shown for a logged-out drive, whatever the flag says.
    if (!show.value || !account.isLoggedIn) return
    // Dismissing by swipe or scrim clears the flag.
    ModalBottomSheet(onDismissRequest = { show.value = false }) {
        Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 24.dp)) {
            Text(account.title, style = MaterialTheme.typography.titleMedium)
            // name is non-null after the login check; orEmpty only satisfies the type.
            Text(account.name.orEmpty(), color = IosColors.TextSecondary)
            // Switching closes the sheet first, then reruns the drive's login flow.
            TextButton(onClick = { show.value = false; onLogin() }) { Text("切换账号") }
            // Logout also closes the sheet before calling onLogout.
            TextButton(onClick = { show.value = false; onLogout() }) { Text("退出登录", color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Tab title and a hint line about tapping cards and pulling to refresh.
 */
@Composable
internal fun DriveScreenHeader() {
    Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp)) {
        Text("我的网盘", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("点击卡片浏览文件，下拉刷新容量", color = IosColors.TextSecondary)
    }
}

/** A drive's card: account and [quota]; a tap runs [onManageClick], the menu button (when given) [onMenuClick]. */
@Composable
internal fun DriveAccountCard(
    account: DriveAccount,
    modifier: Modifier = Modifier,
    quota: DriveQuota? = null,
    onManageClick: () -> Unit = {},
    onMenuClick: (() -> Unit)? = null,
) {
    // The context is captured during composition because the size lambda below runs outside a
    // composable scope.
    val context = LocalContext.current
    // The whole card is the tap target for onManageClick, for both logged-in and logged-out
    // accounts.
    Card(onClick = onManageClick, modifier = modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Cloud, null, tint = techCyan)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(account.title, style = MaterialTheme.typography.titleMedium)
                // A null name shows a prompt to log in instead.
                Text(account.name ?: "未登录，点击登录", color = IosColors.TextSecondary)
                // The quota line appears only for a logged-in account whose quota has loaded.
                if (account.isLoggedIn && quota != null) {
                    val size = { bytes: Long -> Formatter.formatFileSize(context, bytes) }
                    Text("已用 ${size(quota.used)} / 共 ${size(quota.total)}", style = MaterialTheme.typography.bodySmall)
                    // The fraction is used over total, with 0f when total is zero or below, so
                    // there is no division by zero. For example, 3_000 used of 10_000 gives 0.3.
                    LinearProgressIndicator(
                        { if (quota.total > 0) quota.used.toFloat() / quota.total else 0f },
                        Modifier.fillMaxWidth().padding(top = 6.dp),
                    )
                }
            }
            // The menu button appears only when onMenuClick is given.
            if (onMenuClick != null) IconButton(onClick = onMenuClick) { Icon(Icons.Filled.MoreVert, "账号管理") }
        }
    }
}
