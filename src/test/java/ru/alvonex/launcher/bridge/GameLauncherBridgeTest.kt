package ru.alvonex.launcher.bridge

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.AppLocalValues
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.gui.legacy.BrAudioDialog
import com.norvavex.bronline.game.gui.legacy.BrAudioDialogAdapter
import com.norvavex.bronline.game.gui.legacy.BrAudioFragment
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.alvonex.launcher.events
import ru.alvonex.launcher.findText
import ru.alvonex.launcher.model.DownloadPhase
import ru.alvonex.launcher.network.ApiClient
import ru.alvonex.launcher.pointAppAt
import ru.alvonex.launcher.prefs.LauncherPreferences
import ru.alvonex.launcher.service.DownloadService
import ru.alvonex.launcher.startServer
import ru.alvonex.launcher.waitFor

@RunWith(RobolectricTestRunner::class)
class GameLauncherBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val root = app.getExternalFilesDir(null)!!

    private fun ImageView.res() = shadowOf(drawable).createdFromResId

    @Test
    fun launchGameInstallsAssetsPatchesOnceAndTheEngineRunsWithTheHooks() {
        val server = startServer()
        pointAppAt(server.baseUrl())
        val passedOn = mutableListOf<Thread>()
        Thread.setDefaultUncaughtExceptionHandler { t, _ -> passedOn.add(t) }
        val prefs = LauncherPreferences(app)
        prefs.nickname = "Ivan_Ivanov"
        val bpc = File(root, "textures/gta_int.bpc")
        server.dataDir().resolve("files/textures/gta_int.bpc").toFile().copyTo(bpc)
        val forbidden = listOf("launcher.apk", "resources/images/skins/img_6871.png", "files/resources/images/pictures/img_donate_bear_3.png")
            .map { File(root, it).apply { parentFile!!.mkdirs(); writeText("x") } }

        val launcher = Robolectric.buildActivity(Activity::class.java).setup().get()
        GameLauncherBridge.launchGame(launcher, prefs, ApiClient.fetchBootstrap(prefs).servers.first { it.id == "red" }, 1)
        waitFor { String(bpc.readBytes().takeLast(40).toByteArray()).contains("GROM2026_V6:457:") }
        for (path in listOf("resources/images/icons/ic_prize_bc.zip", "files/resources/images/icons/ic_vip_gold.svg",
                "resources/images/pictures/img_case_auto.png", "resources/images/backgrounds/bg_bp.png",
                "texdb/player/admin_male_black.png", "SAMP/custom_skins/KL_admsk_girl.btx")) {
            assertTrue(path, File(root, path).length() > 0)
        }
        assertTrue(File(app.cacheDir, "ic_bpexp.png").exists())
        assertTrue(ZipFile(File(root, "resources/images/icons/ic_prize_bc.zip")).getEntry("ic_prize_bc.png") != null)
        forbidden.forEach { assertFalse(it.path, it.exists()) }
        ZipFile(bpc).use { zip ->
            val logo = zip.getEntry("logo.png")
            val bytes = zip.getInputStream(logo).readBytes()
            assertEquals(logo.crc, CRC32().apply { update(bytes) }.value)
            assertFalse(bytes.contentEquals(ZipFile(server.dataDir().resolve("files/textures/gta_int.bpc").toFile()).use { it.getInputStream(it.getEntry("logo.png")).readBytes() }))
            assertEquals("interior textures\n", String(zip.getInputStream(zip.getEntry("readme.txt")).readBytes()))
        }
        val patched = bpc.readBytes()
        GameLauncherBridge.installAdminSkins(app, root.absolutePath)
        assertArrayEquals(patched, bpc.readBytes())
        assertEquals(root.absolutePath + "/", AppLocalValues.instance.values["STORAGE_ROOT"])

        // DownloadService's verify takes the patched archive as valid and downloads only what is missing
        DownloadService.dispatchCommand(app, Intent(DownloadService.ACTION_VERIFY_INTEGRITY)
            .putExtra(DownloadService.EXTRA_MANIFEST_URL, "${server.baseUrl()}/hash.json").putExtra(DownloadService.EXTRA_CDN_BASE_URL, server.baseUrl()))
        waitFor { DownloadService.currentState.phase == DownloadPhase.COMPLETED }
        assertFalse(server.requests().contains("GET /files/textures/gta_int.bpc"))
        assertArrayEquals(patched, bpc.readBytes())

        val engine = Robolectric.buildActivity(JNIActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        val content = engine.findViewById<ViewGroup>(android.R.id.content)!!
        val pass = TextView(engine).apply { text = "Black Pass: сезон 1" }
        val other = TextView(engine).apply { text = "Чёрный рынок" }
        content.addView(pass)
        content.addView(other)
        waitFor { pass.text.toString() == "GROM PASS: сезон 1" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals("Чёрный рынок", other.text.toString())
        assertEquals("GROM PASS: сезон 1", pass.text.toString())
        val donate = engine.findViewById<Button>(R.id.button)!!
        assertTrue(donate.isEnabled)
        donate.performClick()
        assertEquals("http://launcher-site.example/donate", shadowOf(engine).nextStartedActivity.dataString)

        engine.window.decorView.findText("Музыка")!!.performClick()
        val dialog = engine.supportFragmentManager.let { fm -> waitFor { fm.findFragmentByTag("audio") != null }; fm.findFragmentByTag("audio") as BrAudioDialog }
        val (radio, library) = (dialog.viewPager.adapter as BrAudioDialogAdapter).mFragmentCollection.map { it as BrAudioFragment }
        waitFor { radio.mIsInited && radio.mNames[0].text.toString() == "Европа Плюс" }
        assertEquals(android.view.View.GONE, radio.mElems[1].visibility)
        val radioButton = radio.mFrames[0].getChildAt(1) as ImageView
        radio.mElems[0].performClick()
        assertEquals(R.drawable.ic_pause_gradient, radioButton.res())
        radio.mElems[0].performClick()
        assertEquals(R.drawable.ic_play_gradient, radioButton.res())
        // the stream fails, and so does its fallback: the playback ends, so the next tap starts it again
        val fallback = DataSource.toDataSource(ApiClient.vdsHttp() + "/music/track_01.mp3")
        val asked = java.util.concurrent.CopyOnWriteArrayList<DataSource>()
        ShadowMediaPlayer.setMediaInfoProvider { asked.add(it); ShadowMediaPlayer.MediaInfo(1000, 0).apply { scheduleErrorAtOffset(10, 1, 0) } }
        radio.mElems[0].performClick()
        waitFor { fallback in asked }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        radio.mElems[0].performClick()
        assertEquals(R.drawable.ic_pause_gradient, radioButton.res())
        radio.mElems[0].performClick()

        waitFor { library.mIsInited && library.mPageText.text.toString() == "Страница 1 из 4" }
        val list = ((library.mElems[0].parent as ViewGroup).findViewWithTag<ScrollView>("grom_music_scroll").getChildAt(0) as LinearLayout)
        assertEquals(13, list.childCount)
        library.mRightArrow.performClick()
        assertEquals("Страница 2 из 4", library.mPageText.text.toString())
        library.mSearchLine.setText("phonk")
        library.mSearchBut.performClick()
        assertEquals(9, list.childCount)
        assertEquals("Страница 1 из 3", library.mPageText.text.toString())
        list.getChildAt(0).performClick()
        fun firstTrack() = (list.getChildAt(0) as LinearLayout)
        assertEquals("Aura Unlocked — Phonk (1)", (firstTrack().getChildAt(0) as TextView).text.toString())
        assertEquals(R.drawable.ic_pause_gradient, (firstTrack().getChildAt(1) as ImageView).res())
        firstTrack().performClick()
        assertEquals(R.drawable.ic_play_gradient, (firstTrack().getChildAt(1) as ImageView).res())

        waitFor(timeoutMs = 20_000) { server.events("game_heartbeat") >= 1 }
        server.stop()

        // the crash shield swallows a background thread's exception and passes the main thread's on
        Thread { throw IllegalStateException("background") }.apply { start(); join() }
        assertEquals(emptyList<Thread>(), passedOn)
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, IllegalStateException("main"))
        assertEquals(listOf(Looper.getMainLooper().thread), passedOn)
    }
}
