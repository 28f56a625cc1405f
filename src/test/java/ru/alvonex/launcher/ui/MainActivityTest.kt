/*
 * Drives MainActivity against a local LauncherServer. Each test points the app at the server,
 * loads the bootstrap into BootstrapHolder and opens the screen. runDownload taps a button, feeds
 * the intent the screen started to DownloadService and waits for a target phase, so the download,
 * resume, verify, pause, cancel and error paths can be checked on disk and in the status line.
 * Other tests cover server selection and maintenance, starting the engine activity with its extras
 * and config files, and the launcher update dialog.
 */
package ru.alvonex.launcher.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.norvavex.bronline.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.alvonex.launcher.descendants
import ru.alvonex.launcher.events
import ru.alvonex.launcher.findText
import ru.alvonex.launcher.finishAnimation
import ru.alvonex.launcher.model.DownloadPhase
import ru.alvonex.launcher.model.DownloadProgressState
import ru.alvonex.launcher.network.ApiClient
import ru.alvonex.launcher.pointAppAt
import ru.alvonex.launcher.prefs.LauncherPreferences
import ru.alvonex.launcher.service.DownloadService
import ru.alvonex.launcher.startServer
import ru.alvonex.launcher.stub.LauncherServer
import ru.alvonex.launcher.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs by lazy { LauncherPreferences(app) }
    /**
     * JUnit builds a new instance for each test, so each test gets its own server; a test that
     * replaces the server assigns the new one here, so stop() closes that one.
     */
    private var server: LauncherServer = startServer()
    /**
     * Falls back to internal storage when there is no external files directory; the downloads and
     * config files are expected under this root.
     */
    private val root by lazy { app.getExternalFilesDir(null) ?: app.filesDir }

    @After
    fun stop() = server.stop()

    private fun openMain(): MainActivity {
        // The bootstrap is fetched synchronously and stored first, so the screen built by setup()
        // starts with the server's data already loaded.
        pointAppAt(server.baseUrl())
        BootstrapHolder.setLatest(ApiClient.fetchBootstrap(prefs))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The non-null assertion makes a missing text fail the test with an exception rather than
     * click nothing.
     */
    private fun MainActivity.tap(text: String) = window.decorView.findText(text)!!.performClick()

    /** Taps [button] and runs DownloadService with the intent the screen started, until [phase]. */
    private fun MainActivity.runDownload(button: String, phase: DownloadPhase) {
        // Keeps the state object from before the tap; the wait below needs a new object, so an
        // older state already in the same phase cannot end it early.
        val before = DownloadService.currentState
        // Drains services started by earlier steps, so the next read is the one this tap starts.
        while (shadowOf(app).nextStartedService != null) continue
        tap(button)
        val intent = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, intent.component!!.className)
        // Robolectric does not run started services on its own; this creates one with the screen's
        // intent and runs onStartCommand.
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        waitFor { DownloadService.currentState.let { it !== before && it.phase == phase } }
        Thread.sleep(100) // the listener posts the state to the UI thread right after it is set
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Looks up the status line by each of its three texts in turn; the first match wins, and an
     * empty string means none is shown.
     */
    private fun MainActivity.status() = window.decorView.findText("Файлы игры")?.text?.toString()
        ?: window.decorView.findText("Готово")?.text?.toString() ?: window.decorView.findText("Ошибка")?.text?.toString() ?: ""

    /**
     * The server's copy of a game file, used as the expected bytes of the downloaded file.
     */
    private fun serverFile(path: String) = server.dataDir().resolve("files/$path").toFile()

    /** The download's wake lock (taken with its Wi-Fi lock and keep-alive service) is still held. */
    private fun keepAliveHeld() = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock()?.isHeld == true

    @Test
    fun serversAreShownSelectionIsSavedAndAMaintenanceServerCantBePlayed() {
        val main = openMain()
        for (row in listOf("GREEN  [NEW]  0/500", "RED  [HOT]  57/1000  x2", "BLUE  [NEW]  0/800", "BLUE на обслуживании до 12:00 МСК.")) {
            assertTrue(row, main.window.decorView.findText(row)!!.isShown)
        }
        (main.window.decorView.findText("BLUE  [NEW]")!!.parent as View).performClick()
        // The click above goes to the row that holds the text; blue is third in the list, hence
        // index 2.
        assertEquals("blue" to 2, prefs.selectedServerId to prefs.selectedServerIndex)

        // A second screen must pick up the selection saved above.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the files marked ready, Play checks the server instead of starting a download, as
        // the play test below shows.
        prefs.isCacheVerified = true
        prefs.installedGameVersionCode = 251
        findEdit(again.window.decorView).setText("Ivan_Ivanov")
        again.tap("Играть")
        // Only the maintenance message appears; neither the engine activity nor the download
        // service starts.
        assertEquals("BLUE на обслуживании до 12:00 МСК.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)
    }

    private fun findEdit(v: View): EditText = v.descendants().filterIsInstance<EditText>().first()

    @Test
    fun downloadFetchesTheServersFilesChecksThemAndMarksThePrefs() {
        val main = openMain()
        main.runDownload("Скачать", DownloadPhase.COMPLETED)
        // These two must match the server's copies byte for byte; the textures file is only
        // checked to exist.
        for (path in listOf("data/gtasa.cfg", "gta_sa.set")) {
            assertArrayEquals(path, serverFile(path).readBytes(), File(root, path).readBytes())
        }
        assertTrue(File(root, "textures/gta_int.bpc").exists())
        // The APK and this picture are expected to be left out of the game download.
        assertFalse(File(root, "launcher.apk").exists())
        assertFalse(File(root, "resources/images/pictures/img_donate_bear_1.png").exists())
        assertTrue(prefs.isCacheVerified)
        assertEquals(251, prefs.installedGameVersionCode)
        assertTrue(main.status(), main.status().startsWith("Готово: Кэш игры готов к запуску! • 100%"))
        // The server must record one download_complete event; waitFor is used because the report
        // arrives asynchronously.
        waitFor { server.events("download_complete") == 1 }
    }

    @Test
    fun partFilesResumeVerifyRepairsCancelGoesIdleAndLowSpaceOrAServerErrorShowTheirMessages() {
        val main = openMain()
        // A partial file holding the first 10 bytes, so the download is expected to resume with a
        // Range request from byte 10, as checked below.
        File(root, "gta_sa.set.part").writeBytes(serverFile("gta_sa.set").readBytes().copyOf(10))
        val cfg = File(root, "data/gtasa.cfg")
        File(root, "data").mkdirs()
        File(root, "data/gtasa.cfg.part").writeBytes(serverFile("data/gtasa.cfg").readBytes()) // whole, not yet renamed
        main.runDownload("Скачать", DownloadPhase.COMPLETED)
        assertTrue(server.requests().toString(), server.requests().contains("GET /files/gta_sa.set bytes=10-"))
        assertArrayEquals(serverFile("gta_sa.set").readBytes(), File(root, "gta_sa.set").readBytes())
        assertArrayEquals(serverFile("data/gtasa.cfg").readBytes(), cfg.readBytes())

        cfg.writeBytes(ByteArray(cfg.length().toInt()) { 'x'.code.toByte() })
        main.runDownload("Скачать", DownloadPhase.COMPLETED) // same size: taken as valid without the CRC check
        assertEquals('x', cfg.readText()[0])
        // A finished run must have released the wake lock.
        assertFalse(keepAliveHeld())
        // Verify is expected to repair the same-size corrupted file that the plain download
        // accepted.
        main.runDownload("Проверить", DownloadPhase.COMPLETED)
        assertArrayEquals(serverFile("data/gtasa.cfg").readBytes(), cfg.readBytes())

        // With the file gone, the next download has work to do, so the listener can catch it in
        // DOWNLOADING.
        cfg.delete()
        // Sends ACTION_PAUSE as soon as the state turns DOWNLOADING, which should leave the run
        // PAUSED.
        val pauseOnStart = { s: DownloadProgressState -> if (s.phase == DownloadPhase.DOWNLOADING) DownloadService.dispatchCommand(app, Intent(DownloadService.ACTION_PAUSE)) }
        DownloadService.addListener(pauseOnStart)
        main.runDownload("Скачать", DownloadPhase.PAUSED)
        // Removed so later runs are not paused as well.
        DownloadService.removeListener(pauseOnStart)
        // Cancelling from pause should go IDLE, return the status line to its initial text,
        // release the lock and leave no finished file.
        main.runDownload("Отмена", DownloadPhase.IDLE)
        assertTrue(main.status().startsWith("Файлы игры"))
        assertFalse(keepAliveHeld())
        assertFalse(cfg.exists())

        // Reports the root volume as 100 blocks with only one free, so the download must fail for
        // lack of space.
        org.robolectric.shadows.ShadowStatFs.registerStats(root, 100, 1, 1)
        main.runDownload("Скачать", DownloadPhase.ERROR)
        assertEquals("Ошибка: Стенд: недостаточно места.", main.status())
        assertFalse(keepAliveHeld())
        // Unregistered so the server-error step below sees normal free space.
        org.robolectric.shadows.ShadowStatFs.unregisterStats(root)

        server.stop()
        // A new server whose files directory is removed, so every file request fails; openMain
        // then points the app at its new address.
        server = startServer { dir -> dir.resolve("files").toFile().deleteRecursively() }
        openMain().runDownload("Скачать", DownloadPhase.ERROR)
        assertEquals("downloadError", DownloadService.currentState.errorCode)
        // The first screen's status must show the error too; waitFor is used because the screen
        // updates asynchronously.
        waitFor { main.status() == "Ошибка: Стенд: ошибка загрузки файлов игры." }
    }

    @Test
    fun playWithFilesReadyStartsTheEngineAndAWrongNicknameStartsNothing() {
        val main = openMain()
        findEdit(main.window.decorView).setText("Ivan_Ivanov")
        main.tap("Играть") // files not ready yet: the download starts instead
        // The tap started the download service instead of the engine.
        assertEquals(DownloadService.ACTION_START_DOWNLOAD, shadowOf(app).nextStartedService.action)
        assertNull(shadowOf(app).nextStartedActivity)
        prefs.isCacheVerified = true
        prefs.installedGameVersionCode = 251
        // A short lowercase nick should be rejected with a toast, and nothing should start.
        findEdit(main.window.decorView).setText("ivan")
        main.tap("Играть")
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Введите полный РП-ник"))

        findEdit(main.window.decorView).setText("Ivan_Ivanov")
        main.tap("Играть")
        val engine = shadowOf(app).nextStartedActivity
        // The engine is expected to get the nickname, the selected server's name and index (red is
        // 1), and the storage root with a trailing slash.
        assertEquals("com.norvavex.bronline.game.core.JNIActivity", engine.component!!.className)
        assertEquals("Ivan_Ivanov", engine.getStringExtra("players_nick"))
        assertEquals("RED", engine.getStringExtra("server_name"))
        assertEquals(1, engine.getIntExtra("USER_SERVER", -1))
        assertEquals(root.absolutePath + "/", engine.getStringExtra("storage_root"))
        // Both config files must already hold the nickname when the engine starts.
        assertTrue(File(root, "SAMP/settings.ini").readText().contains("name = Ivan_Ivanov\n"))
        assertTrue(File(root, "gameSettings.json").readText().contains("\"players_nick\": \"Ivan_Ivanov\""))
        // The server must record one game_launch event.
        waitFor { server.events("game_launch") == 1 }
    }

    @Test
    fun theUpdateDialogShowsForANewerLauncherAndUpdateOpensTheApk() {
        // The bootstrap served here points to a newer launcher, so opening the screen is enough to
        // show the update dialog.
        openMain()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val ok = dialog.findViewById<View>(R.id.buttonOk)!!
        ok.performClick()
        // The click's effects are only checked after the button's animation has run to its end.
        ok.finishAnimation()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Update opens the server's APK URL with ACTION_VIEW and closes the dialog.
        assertEquals("${server.baseUrl()}/launcher-1.2.0.apk", view.dataString)
        assertFalse(dialog.isShowing)
    }
}
