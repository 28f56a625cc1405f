/*
 * Checks LauncherPreferences against the raw "preferences" store it reads. The tests seed raw
 * values, build a LauncherPreferences, then read back both its properties and the raw store. They
 * cover what construction does to older keys, the nickname rule, settings that are stepped or
 * capped, the persisted set of seen notification ids, and the engine config files written from the
 * settings and the chosen server.
 */
package ru.alvonex.launcher.prefs

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.alvonex.launcher.network.ApiClient

@RunWith(RobolectricTestRunner::class)
class LauncherPreferencesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Same file and mode 0 (private) that LauncherPreferences uses, so values seeded here are what
     * its constructor sees, and its writes can be read back directly.
     */
    private val raw = app.getSharedPreferences("preferences", 0)

    @Test
    fun oldBooleanFlagsAreMigratedToIntDefaultsAndABadStoredNickIsErased() {
        // Seeds both flags as booleans, plus an fps and a Cyrillic nick; commit() writes
        // synchronously, so the constructor below reads them.
        raw.edit().putBoolean("IS_INIT_SETTING_GRAPHIC_new", true).putBoolean("INIT_SETTING_SOUND_WITH_NEW_PARAM", true)
            .putInt("fps_new", 30).putString("players_nick", "Иван_Иванов").commit()
        // Construction alone is expected to act: both booleans come back as int 1, and the stored
        // nick is replaced by an empty string.
        val prefs = LauncherPreferences(app)
        assertEquals(1, raw.getInt("IS_INIT_SETTING_GRAPHIC_new", -1))
        assertEquals(1, raw.getInt("INIT_SETTING_SOUND_WITH_NEW_PARAM", -1))
        // The stored fps of 30 does not survive: maxFps is expected to be 60, and the two unseeded
        // settings give 75 and 20.
        assertEquals(60, prefs.maxFps)
        assertEquals(75, prefs.drawDistancePercent)
        assertEquals(20, prefs.micMuteTimerSec)
        assertEquals("", raw.getString("players_nick", null))
        // A second instance reads the same deviceId, so the id is stored and not made anew for
        // each instance.
        assertEquals(prefs.deviceId, LauncherPreferences(app).deviceId)
    }

    @Test
    fun nicknameRuleAndSteppedValues() {
        val prefs = LauncherPreferences(app)
        // Surrounding spaces are trimmed before the rule is applied.
        prefs.nickname = "  Ivan_Ivanov "
        assertEquals("Ivan_Ivanov", prefs.nickname)
        // Each of these reads back as empty: a single word, a one-letter first part, a trailing
        // digit and a doubled underscore.
        for (bad in listOf("Ivan", "I_Ivanov", "Ivan_Ivanov1", "Ivan__Ivanov")) {
            prefs.nickname = bad
            assertEquals(bad, "", prefs.nickname)
        }
        // Expected pairs: for the timer, 13 gives 15 and 99 is capped at 60; for resolution, 74
        // gives 70 and 10 is raised to 50; for draw distance, 33 gives 35; volume 140 is capped at
        // 100.
        prefs.micMuteTimerSec = 13
        assertEquals(15, prefs.micMuteTimerSec)
        prefs.micMuteTimerSec = 99
        assertEquals(60, prefs.micMuteTimerSec)
        prefs.resolutionPercent = 74
        assertEquals(70, prefs.resolutionPercent)
        prefs.resolutionPercent = 10
        assertEquals(50, prefs.resolutionPercent)
        prefs.drawDistancePercent = 33
        assertEquals(35, prefs.drawDistancePercent)
        prefs.soundEffectsVolume = 140
        assertEquals(100, prefs.soundEffectsVolume)
    }

    @Test
    fun seenNotificationsAreRemembered() {
        val prefs = LauncherPreferences(app)
        assertFalse(prefs.isNotificationSeen("n1"))
        prefs.markNotificationSeen("n1")
        prefs.markNotificationSeen("n2")
        // A fresh instance still sees "n1", so seen ids are persisted, not only held in memory.
        assertTrue(LauncherPreferences(app).isNotificationSeen("n1"))
        assertTrue(prefs.isNotificationSeen("n2"))
        assertFalse(prefs.isNotificationSeen("n3"))
    }

    @Test
    fun engineConfigFilesFollowThePreferences() {
        val prefs = LauncherPreferences(app)
        prefs.nickname = "Ivan_Ivanov"
        prefs.maxFps = 90
        prefs.voiceChatEnabled = false
        // The default server with its own id, address and port, so each value in the files can be
        // traced back to its source.
        val server = ApiClient.defaultRedServer().copy(id = "blue", ip = "10.1.2.3", port = 7001)
        prefs.syncEngineConfigFiles(server)
        val root = app.getExternalFilesDir(null) ?: app.filesDir
        val ini = File(root, "SAMP/settings.ini").readText()
        // Exact line order and format of the ini; voiceChatEnabled false is written as 0.
        assertEquals("[client]\nname = Ivan_Ivanov\nhost = 10.1.2.3\nport = 7001\nfps = 90\nvoice = 0\n", ini)
        // An identical copy is expected at the storage root as well.
        assertEquals(ini, File(root, "settings.ini").readText())
        val json = JSONObject(File(root, "gameSettings.json").readText())
        assertEquals("Ivan_Ivanov", json.getString("players_nick"))
        assertEquals("blue", json.getString("server_id"))
        assertEquals(7001, json.getInt("server_port"))
        assertEquals(90, json.getInt("fps_new"))
        assertEquals(0, json.getInt("show_voice_chat"))

        // Saving a selection updates both stored fields and rewrites the ini with the new port,
        // with no separate sync call.
        prefs.saveSelectedServer(server.copy(id = "red", port = 7002), 2)
        assertEquals("red", prefs.selectedServerId)
        assertEquals(2, prefs.selectedServerIndex)
        assertTrue(File(root, "SAMP/settings.ini").readText().contains("port = 7002\n"))
    }
}
