/*
 * Runs SplashActivity until it opens MainActivity, then checks what it left behind. With no
 * reachable server, the built-in default bootstrap stays in BootstrapHolder; with the local
 * server, the server's bootstrap is kept. Starting the splash twice checks that launcher_open is
 * reported on each start and install only once.
 */
package ru.alvonex.launcher.ui

import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.alvonex.launcher.descendants
import ru.alvonex.launcher.events
import ru.alvonex.launcher.network.ApiClient
import ru.alvonex.launcher.pointAppAt
import ru.alvonex.launcher.prefs.LauncherPreferences
import ru.alvonex.launcher.startServer
import ru.alvonex.launcher.waitFor

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun startSplash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash opens MainActivity from background work, so the test polls;
        // nextStartedActivity then consumes the intent, so a second start is checked on its own.
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        return splash
    }

    @Test
    fun withNoServerTheDefaultBootstrapIsKeptAndMainActivityOpens() {
        // Nothing listens on port 1, so every request fails.
        pointAppAt("http://localhost:1")
        val splash = startSplash()

        // Everything except the server list must equal the default; the list is checked on its own
        // below, since the default holds only red.
        assertEquals(ApiClient.buildDefaultBootstrap().copy(servers = emptyList()), BootstrapHolder.getLatest()!!.copy(servers = emptyList()))
        assertEquals(listOf("red"), BootstrapHolder.getLatest()!!.servers.map { it.id })
        // The first install is marked as reported even though the server could not be reached.
        assertTrue(LauncherPreferences(splash).isFirstInstallReported)
        val bar = splash.window.decorView.descendants().filterIsInstance<ProgressBar>().first()
        assertEquals(100, bar.progress)
        assertTrue(splash.isFinishing)
        // the background and the shield come from the assets
        assertEquals(2, splash.window.decorView.descendants().filterIsInstance<android.widget.ImageView>().count { it.drawable is android.graphics.drawable.BitmapDrawable })
    }

    @Test
    fun theServersBootstrapIsKeptAndInstallIsSentOnceOverTwoStarts() {
        val server = startServer()
        try {
            pointAppAt(server.baseUrl())
            startSplash()
            assertEquals(listOf("green", "red", "blue"), BootstrapHolder.getLatest()!!.servers.map { it.id })
            startSplash()
            waitFor { server.events("launcher_open") == 2 && server.events("install") == 1 }
            // An extra wait, so that a late second install report would show in the counts below.
            Thread.sleep(300)
            assertEquals(1, server.events("install"))
            assertEquals(2, server.events("launcher_open"))
        } finally {
            server.stop()
        }
    }
}
