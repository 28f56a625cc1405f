/*
 * Checks that turning the APK download flag on starts the DownloadService0000000 keep-alive
 * service, whose foreground notification shows the given progress text, and that turning it off
 * stops that same service.
 */
package ru.alvonex.launcher.service

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    @Test
    fun apkDownloadKeepsTheForegroundServiceUpUntilItEnds() {
        val app = RuntimeEnvironment.getApplication()
        DownloadService.setApkDownloadActive(app, true, "Загрузка обновления 10%", 10)
        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadService0000000::class.java.name, started.component!!.className)
        // Robolectric does not run started services by itself, so the captured intent is fed to a
        // built service to get its foreground notification.
        val keepAlive = Robolectric.buildService(DownloadService0000000::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(keepAlive).lastForegroundNotification
        assertEquals("Загрузка обновления 10%", notification.extras.getString(Notification.EXTRA_TEXT))

        DownloadService.setApkDownloadActive(app, false)
        assertEquals(DownloadService0000000::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
