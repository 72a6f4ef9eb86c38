/*
 * The program's start, not a test and not part of the app: starts the stand-ins (hub and drives) on
 * 127.0.0.1, points the settings at them, launches MainActivity under Robolectric (the Android
 * host), lets it settle, saves target/start.png and prints the texts on screen.
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dgaltedex.start.latest=1.0.3]
 * With galtedex.start.latest newer than the app, the hub announces that version (forced update).
 */
package com.galtedex.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.galtedex.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val latest = System.getProperty("galtedex.start.latest", "1.0.2")
        val code = if (latest == "1.0.2") 3L else 4L
        HubStub(latest, code).use { hub ->
            DriveStubs().use {
                System.setProperty("galtedex.hub.url", hub.url)
                ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                    compose.waitUntil(15_000) { texts().isNotEmpty() }
                    compose.waitForIdle()
                    scenario.onActivity { activity ->
                        val view = activity.window.decorView
                        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        view.draw(Canvas(bitmap))
                        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                    println("galtedex on screen${if (code > 3) " (hub: $latest is out)" else ""}:")
                    texts().forEach { println("  $it") }
                    println("screenshot: target/start.png")
                }
                System.clearProperty("galtedex.hub.url")
            }
        }
    }

    private fun texts(): List<String> = compose.onAllNodes(isRoot(), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { collect(it) }

    private fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { collect(it) }
}
