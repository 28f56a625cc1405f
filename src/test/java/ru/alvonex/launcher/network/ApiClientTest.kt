package ru.alvonex.launcher.network

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.alvonex.launcher.events
import ru.alvonex.launcher.pointAppAt
import ru.alvonex.launcher.prefs.LauncherPreferences
import ru.alvonex.launcher.startServer
import ru.alvonex.launcher.waitFor

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val servers = mutableListOf<ru.alvonex.launcher.stub.LauncherServer>()

    @After
    fun stop() = servers.forEach { it.stop() }

    private fun prefsFor(query: String? = null): Pair<LauncherPreferences, String> {
        val server = startServer { dir -> query?.let { dir.resolve("query.json").toFile().writeText(it) } }
        servers.add(server)
        pointAppAt(server.baseUrl())
        return LauncherPreferences(RuntimeEnvironment.getApplication()) to server.baseUrl()
    }

    @Test
    fun bootstrapIsParsedSortedAndMergedWithTheLiveUdpOnline() {
        val (prefs, base) = prefsFor()
        val boot = ApiClient.fetchBootstrap(prefs)
        assertEquals(listOf("green", "red", "blue"), boot.servers.map { it.id })
        val (green, red, blue) = boot.servers
        // missing fields take their defaults; the hidden red IP replaces 203.0.113.10 and 7777 becomes 6321
        assertEquals(listOf("", "6321", "500", "0", "NEW", "#E50914", "GROM RUSSIA • Официальный сервер #1"),
            listOf(green.ip, "${green.port}", "${green.maxPlayers}", "${green.online}", green.badge, green.color, green.subtitle))
        assertEquals(false, green.maintenance.enabled)
        // the UDP answer (57 of 1000) beats the API's 12
        assertEquals(57 to 1000, red.online to red.maxPlayers)
        assertTrue(blue.maintenance.enabled)
        assertEquals("BLUE на обслуживании до 12:00 МСК.", blue.maintenance.message)
        assertEquals(0 to 800, blue.online to blue.maxPlayers)
        assertEquals("Стенд: ошибка загрузки файлов игры.", boot.messages.downloadError)
        assertEquals(ru.alvonex.launcher.model.SystemMessages().noInternet, boot.messages.noInternet)
        assertEquals("$base/links/forum", boot.links.forum)
        assertEquals(10, boot.launcherUpdate.versionCode)
        assertEquals("$base/hash.json", boot.gameUpdate.manifestUrl)
        assertEquals(listOf("all", "blue"), boot.notifications.map { it.targetServerId })
    }

    @Test
    fun liveOnlineIsCappedByTheLiveMaximum() {
        val (prefs, _) = prefsFor("""{ "players": 1500, "maxPlayers": 800 }""")
        val red = ApiClient.fetchBootstrap(prefs).servers.first { it.id == "red" }
        assertEquals(800 to 800, red.online to red.maxPlayers)
    }

    @Test
    fun manifestDropsForbiddenNamesAndParentPathsAndMapsTheFilesPrefix() {
        val (prefs, base) = prefsFor()
        val entries = ApiClient.fetchManifestFiles("$base/hash.json", base, prefs)
        assertEquals(listOf("gtasa.cfg:data", "gta_sa.set:", "gta_int.bpc:textures"), entries.map { "${it.name}:${it.path}" })
        assertEquals("$base/files/textures/gta_int.bpc", entries[2].url)

        val evil = servers[0].dataDir().resolve("evil.json").toFile()
        evil.writeText("""[{"name":"LAUNCHER.APK"},{"name":"img_donate_bear_7.png"},{"name":"a.txt","path":"files/../x"},
            {"name":"..","path":"files"},{"name":"b.txt","path":"/files/sub/"},{"name":"c.txt"}]""")
        val filtered = ApiClient.fetchManifestFiles("$base/evil.json", base, prefs)
        assertEquals(listOf("b.txt:sub:$base/files/sub/b.txt", "c.txt::$base/files/c.txt"), filtered.map { "${it.name}:${it.path}:${it.url}" })
    }

    @Test
    fun telemetryReachesTheServer() {
        val (prefs, _) = prefsFor()
        ApiClient.sendTelemetry(prefs, "test_event", "blue")
        waitFor { servers[0].events("test_event") == 1 }
        assertTrue(servers[0].telemetry()[0].contains("\"deviceId\":\"${prefs.deviceId}\",\"serverId\":\"blue\""))
    }
}
