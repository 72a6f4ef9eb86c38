/*
 * Sets up the saved theme, then calls start() on the gate view model, and only then sets the
 * Compose content: the gate screen wrapped in the app theme.
 */
package com.galtedex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.galtedex.app.softwarehub.AppGateViewModel
import com.galtedex.app.ui.AppGateScreen
import com.galtedex.app.ui.theme.GaltedexTheme
import com.galtedex.app.ui.theme.ThemeController

/** Launcher: applies the saved theme, runs the hub's update check and shows the gate. */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance is kept across configuration changes,
     * and onCreate calls start() on it again after each one.
     */
    private val gate: AppGateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeController.init(this)
        gate.start()
        setContent {
            GaltedexTheme { AppGateScreen(gate) }
        }
    }
}
