package com.galtedex.app.ui

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.galtedex.app.ui.navigation.MainTab
import com.galtedex.app.ui.theme.techBackground
import com.galtedex.app.ui.theme.techCyan
import com.galtedex.app.ui.theme.techPurple
import com.galtedex.app.ui.theme.techTextPrimary
import com.galtedex.app.ui.theme.techTextSecondary
import com.galtedex.app.ui.viewmodel.XunleiAccountViewModel

@Composable
private fun MainBottomBar(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit
) {
    NavigationBar(
        containerColor = techBackground,
        tonalElevation = Dp.Unspecified
    ) {
        // One item per MainTab entry, in declaration order.
        MainTab.values().forEach { tab ->
            val selected = currentTab == tab
            // Keyed on the callback and the tab, so each item keeps the same click lambda across
            // recompositions and gets a new one only when onTabSelected changes.
            val onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } }
            NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = { BottomBarItemIcon(currentTab = currentTab, tab = tab) },
                enabled = true,
                label = { BottomBarItemLabel(tab) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = techCyan,
                    selectedTextColor = techTextPrimary,
                    indicatorColor = techPurple.copy(alpha = 0.28f),
                    unselectedIconColor = techTextSecondary,
                    unselectedTextColor = techTextSecondary
                )
            )
        }
    }
}

@Composable
private fun MainNavigationRail(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit
) {
    NavigationRail {
        MainTab.values().forEach { tab ->
            val selected = currentTab == tab
            // Same keyed remember as the bottom bar, so rail items also keep a stable click
            // lambda.
            val onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } }
            // Labels show only on the selected rail item because alwaysShowLabel follows selected.
            NavigationRailItem(
                selected = selected,
                onClick = onClick,
                icon = { RailItemIcon(currentTab = currentTab, tab = tab) },
                label = { RailItemLabel(tab) },
                alwaysShowLabel = selected
            )
        }
    }
}

/**
 * Handles the smart-verification result: hides the verify UI, shows the login UI again,
 * and if verification completed, asks the ViewModel to retry the pending login.
 */
private fun handleVerifyResult(
    model: XunleiAccountViewModel,
    showVerifyState: MutableState<Boolean>,
    showLoginState: MutableState<Boolean>,
    completed: Boolean
) {
    // The verify UI is hidden and the login UI shown before any retry, so the retried login runs
    // with the login UI visible.
    showVerifyState.value = false
    showLoginState.value = true
    // When verification is not completed, no retry is made and the user must submit the login
    // again.
    if (completed) {
        SnackbarController.show("验证完成，正在自动登录…")
        model.retryLoginAfterVerify()
    } else {
        SnackbarController.show("验证未完成，请重试")
    }
}
