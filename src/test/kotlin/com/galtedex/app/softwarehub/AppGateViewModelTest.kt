/*
 * Checks AppGateViewModel against HubStub. The version check moves state to Ready or ForceUpdate.
 * authorizeDownload waits in NeedVerification until verification is cancelled, and a refused code
 * only adds a message. Install and start events are reported to the hub. Each gate call starts a
 * new hub and points galtedex.hub.url at it before building the view model.
 */
package com.galtedex.app.softwarehub

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.galtedex.app.awaitMain
import com.galtedex.stubs.HubStub
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppGateViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var hub: HubStub? = null

    private fun gate(latest: String = "1.0.2", latestCode: Long = 3): AppGateViewModel {
        hub = HubStub(latest, latestCode).also { System.setProperty("galtedex.hub.url", it.url) }
        return AppGateViewModel(app)
    }

    @After
    fun tearDown() {
        hub?.close()
        System.clearProperty("galtedex.hub.url")
    }

    @Test
    fun sameVersionEntersAndNewerForcesUpdate() {
        val current = gate().apply { start() }
        awaitMain { current.state.value == AppGateState.Ready }
        // Closed here because the next gate call replaces hub, and tearDown closes only the latest
        // one.
        hub?.close()

        val outdated = gate("1.0.3", 4).apply { start() }
        awaitMain { outdated.state.value is AppGateState.ForceUpdate }
        assertEquals("1.0.3", (outdated.state.value as AppGateState.ForceUpdate).info.latestVersion)
    }

    @Test
    fun downloadWaitsForCodeRefusesItAndCancelGivesFalse() {
        val vm = gate()
        // Started in the view model's scope so the test can watch the call stay pending while it
        // drives the dialog state.
        val allowed = vm.viewModelScope.async { vm.authorizeDownload() }
        awaitMain { vm.downloadAuthState.value is DownloadAuthState.NeedVerification }
        assertEquals(hub!!.codeUrl, (vm.downloadAuthState.value as DownloadAuthState.NeedVerification).codeUrl)

        vm.verifyDownload("ABCD-1234")
        awaitMain { (vm.downloadAuthState.value as? DownloadAuthState.NeedVerification)?.message != null }
        assertEquals("卡密无效或已过期", (vm.downloadAuthState.value as DownloadAuthState.NeedVerification).message)
        // A refused code keeps NeedVerification with a message and leaves authorizeDownload
        // suspended.
        assertFalse(allowed.isCompleted)

        vm.cancelDownloadVerification()
        awaitMain { allowed.isCompleted }
        assertFalse(allowed.getCompleted())
    }

    @Test
    fun installIsReportedOnceAndStartOnEachStart() {
        gate().start()
        awaitMain { hub!!.events.size == 2 }
        // A second view model on the same Application sends only start, so the install report is
        // not repeated across instances.
        AppGateViewModel(app).start()
        awaitMain { hub!!.events.size == 3 }
        assertEquals(listOf("install", "start", "start"), hub!!.events)
    }
}
