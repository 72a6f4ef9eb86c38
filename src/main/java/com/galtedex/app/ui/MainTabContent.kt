/*
 * Shows the screen for one main tab. MainTabContent holds the view models, dialog flags and
 * account states once, and each invoke wraps MainTabBody in a SaveableStateProvider keyed by the
 * tab. MainTabBody then picks the screen with a when over the tab. Login callbacks only set a show
 * flag to true, and logout callbacks call logout on the matching account view model, so the Cloud
 * and Settings screens trigger the same dialogs and logouts. The Dashboard tab draws nothing here.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.galtedex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder

import com.galtedex.app.data.db.QuarkAccountEntity
import com.galtedex.app.data.db.UCAccountEntity
import com.galtedex.app.data.db.XunleiAccountEntity
import com.galtedex.app.data.prefs.SettingsRepository
import com.galtedex.app.ui.navigation.MainTab
import com.galtedex.app.ui.screens.CloudScreen
import com.galtedex.app.ui.screens.DownloadScreen
import com.galtedex.app.ui.screens.ResolveScreen
import com.galtedex.app.ui.screens.SettingsScreen
import com.galtedex.app.ui.viewmodel.DownloadViewModel
import com.galtedex.app.ui.viewmodel.DriveQuotaViewModel
import com.galtedex.app.ui.viewmodel.QuarkAccountViewModel
import com.galtedex.app.ui.viewmodel.QuarkCloudViewModel
import com.galtedex.app.ui.viewmodel.ResolveViewModel
import com.galtedex.app.ui.viewmodel.UCAccountViewModel
import com.galtedex.app.ui.viewmodel.UCCoudViewModel
import com.galtedex.app.ui.viewmodel.XunleiAccountViewModel
import com.galtedex.app.ui.viewmodel.XunleiCloudViewModel

/**
 * Built once with the shared states, so a caller can invoke it per tab, for instance from an
 * animated tab transition, without repeating the long argument list. The flags are kept as
 * MutableState rather than values, so a screen callback writes straight into the holder's state.
 */
internal class MainTabContent(
    private val saveableStateHolder: SaveableStateHolder,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val resolveViewModel: ResolveViewModel,
    private val quarkCloudViewModel: QuarkCloudViewModel,
    private val xunleiCloudViewModel: XunleiCloudViewModel,
    private val ucCloudViewModel: UCCoudViewModel,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showQuarkLogin: MutableState<Boolean>,
    private val quarkAccountViewModel: QuarkAccountViewModel,
    private val currentTab: MutableState<MainTab>,
    private val showUCLogin: MutableState<Boolean>,
    private val ucAccountViewModel: UCAccountViewModel,
    private val showXunleiLogin: MutableState<Boolean>,
    private val xunleiAccountViewModel: XunleiAccountViewModel,
    private val downloadViewModel: DownloadViewModel,
    private val settingsRepository: SettingsRepository,
    private val showAbout: MutableState<Boolean>,
    private val quarkAccount: State<QuarkAccountEntity?>,
    private val ucAccount: State<UCAccountEntity?>,
    private val xunleiAccount: State<XunleiAccountEntity?>,
) {
    // 每个标签页的界面状态按 tab 单独保存
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        tab: MainTab,
    ) {
        // SaveableStateProvider needs a key that is unique within the holder, and the MainTab
        // value gives each tab one slot. Leaving Cloud for Download and coming back restores
        // Cloud's rememberSaveable values instead of starting fresh.
        saveableStateHolder.SaveableStateProvider(tab) {
            // The account states are read with .value here, inside the composable, so a change to
            // any account recomposes this tab with the new snapshot. MainTabBody itself only sees
            // plain, possibly null, entities.
            MainTabBody(
                tab = tab,
                scrollBehavior = scrollBehavior,
                resolveViewModel = resolveViewModel,
                quarkCloudViewModel = quarkCloudViewModel,
                xunleiCloudViewModel = xunleiCloudViewModel,
                ucCloudViewModel = ucCloudViewModel,
                driveQuotaViewModel = driveQuotaViewModel,
                showQuarkLogin = showQuarkLogin,
                quarkAccountViewModel = quarkAccountViewModel,
                currentTab = currentTab,
                showUCLogin = showUCLogin,
                ucAccountViewModel = ucAccountViewModel,
                showXunleiLogin = showXunleiLogin,
                xunleiAccountViewModel = xunleiAccountViewModel,
                downloadViewModel = downloadViewModel,
                settingsRepository = settingsRepository,
                showAbout = showAbout,
                quarkAccount = quarkAccount.value,
                ucAccount = ucAccount.value,
                xunleiAccount = xunleiAccount.value,
            )
        }
    }
}

/** The screen of one tab. */
@Composable
internal fun MainTabBody(
    tab: MainTab,
    scrollBehavior: TopAppBarScrollBehavior,
    resolveViewModel: ResolveViewModel,
    quarkCloudViewModel: QuarkCloudViewModel,
    xunleiCloudViewModel: XunleiCloudViewModel,
    ucCloudViewModel: UCCoudViewModel,
    driveQuotaViewModel: DriveQuotaViewModel,
    showQuarkLogin: MutableState<Boolean>,
    quarkAccountViewModel: QuarkAccountViewModel,
    currentTab: MutableState<MainTab>,
    showUCLogin: MutableState<Boolean>,
    ucAccountViewModel: UCAccountViewModel,
    showXunleiLogin: MutableState<Boolean>,
    xunleiAccountViewModel: XunleiAccountViewModel,
    downloadViewModel: DownloadViewModel,
    settingsRepository: SettingsRepository,
    showAbout: MutableState<Boolean>,
    quarkAccount: QuarkAccountEntity?,
    ucAccount: UCAccountEntity?,
    xunleiAccount: XunleiAccountEntity?,
) {
    when (tab) {
        // Resolve gets all three cloud view models besides its own, but no accounts or login
        // callbacks.
        MainTab.Resolve -> ResolveScreen(
            resolveViewModel, quarkCloudViewModel, xunleiCloudViewModel, ucCloudViewModel, scrollBehavior
        )
        // Each login lambda only sets its flag to true, and nothing here sets it back, so closing
        // the dialog is left to whoever holds the state. Logouts go straight to the account view
        // models.
        MainTab.Cloud -> CloudScreen(
            quarkCloudViewModel,
            xunleiCloudViewModel,
            ucCloudViewModel,
            driveQuotaViewModel,
            scrollBehavior = scrollBehavior,
            quarkAccount = quarkAccount,
            ucAccount = ucAccount,
            xunleiAccount = xunleiAccount,
            onQuarkLogin = { showQuarkLogin.value = true },
            onUCLogin = { showUCLogin.value = true },
            onXunleiLogin = { showXunleiLogin.value = true },
            onQuarkLogout = { quarkAccountViewModel.logout() },
            onUCLogout = { ucAccountViewModel.logout() },
            onXunleiLogout = { xunleiAccountViewModel.logout() },
        )
        // 仪表盘内嵌在"网盘"页中，此处不单独显示
        MainTab.Dashboard -> Unit
        // Download receives only its view model and, unlike the other screens, no scroll behavior.
        MainTab.Download -> DownloadScreen(downloadViewModel)
        // Settings uses the same flags and logout calls as Cloud, so a login started from either
        // screen opens the same dialog state. Only the UC parameter names differ in spelling.
        MainTab.Settings -> SettingsScreen(
            settingsRepository = settingsRepository,
            onAbout = { showAbout.value = true },
            quarkAccount = quarkAccount,
            ucAccount = ucAccount,
            xunleiAccount = xunleiAccount,
            onQuarkLogin = { showQuarkLogin.value = true },
            onQuarkLogout = { quarkAccountViewModel.logout() },
            onUcLogin = { showUCLogin.value = true },
            onUcLogout = { ucAccountViewModel.logout() },
            onXunleiLogin = { showXunleiLogin.value = true },
            onXunleiLogout = { xunleiAccountViewModel.logout() },
            scrollBehavior = scrollBehavior
        )
    }
}
