/*
 * Fetches the launcher's configuration from a list of candidate base URLs, fills every missing
 * field with built-in defaults, and adds live player counts to each server over UDP before
 * returning the result. fetchBootstrap tries the bases from candidateBaseUrls in order and parses
 * the first good reply with parseBootstrapJson. Its result, or buildDefaultBootstrap when every
 * base fails, always passes through enrichWithLiveUdpOnline. fetchManifestFiles walks its own list
 * of candidate URLs, filtering entries and mapping them to CacheFileEntry until one URL yields a
 * non-empty list. Telemetry and car-audio posts stop at the first base that accepts them, and all
 * HTTP traffic goes through httpGet and httpPostJson, which throw on any non-2xx code.
 */
package ru.alvonex.launcher.network

import android.util.Base64
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import ru.alvonex.launcher.BuildConfig
import ru.alvonex.launcher.model.BootstrapResponse
import ru.alvonex.launcher.model.CacheFileEntry
import ru.alvonex.launcher.model.GameUpdateInfo
import ru.alvonex.launcher.model.LauncherUpdateInfo
import ru.alvonex.launcher.model.MaintenanceInfo
import ru.alvonex.launcher.model.ProjectLinks
import ru.alvonex.launcher.model.PushNotificationItem
import ru.alvonex.launcher.model.ServerModel
import ru.alvonex.launcher.model.SystemMessages
import ru.alvonex.launcher.model.isMoscowWeekend
import ru.alvonex.launcher.prefs.LauncherPreferences

object ApiClient {

    /**
     * fetchManifestFiles lower-cases each manifest name before checking it against this set, so
     * only lower-case entries here can ever match; a matching file is left out of the returned
     * list.
     */
    private val prohibitedManifestNames: Set<String> = setOf(
        "launcher.apk",
        "img_logo_br_big.zip",
        "img_6871.zip",
        "img_6872.zip",
        "img_270.zip",
        "img_122.zip",
        "img_11933.zip",
        "img_11934.zip",
        "ic_prize_bc.zip",
        "ic_prize_money.zip",
        "ic_bpexp.zip",
        "ic_season_bp.zip",
        "img_bp_premium.zip",
        "img_bpofferimage.zip",
        "img_fiter_daily.zip",
        "img_fiter_weekly.zip",
        "ic_vip_silver.zip",
        "ic_vip_gold.zip",
        "ic_vip_platinum.zip",
        "bg_bp.zip",
        "img_case_auto.zip",
        "img_case_bomj.zip",
        "img_case_daily.zip",
        "img_case_special.zip",
        "img_case_standart.zip",
        "img_case_event1.zip",
        "img_cases_hint_1.zip",
        "img_cases_hint_2.zip",
        "img_cases_hint_3.zip"
    )

    /**
     * Base64-decodes the input, then XORs each byte with 0x5A xor ((i * 7) and 0xFF), a mask that
     * changes with the byte index, and reads the result as UTF-8. For example, the byte at index 2
     * is XORed with 0x5A xor 0x0E = 0x54. Input that is not valid Base64 makes Base64.decode
     * throw.
     */
    fun dec(b64: String): String {
        val d = Base64.decode(b64, Base64.DEFAULT)
        for (i in d.indices) d[i] = (d[i].toInt() xor (0x5A xor ((i * 7) and 0xFF))).toByte()
        return String(d, Charsets.UTF_8)
    }

    /**
     * These accessors decode their value again on every call and cache nothing. candidateBaseUrls
     * uses vdsHttp, whHttp, whHttps and vds3000 as its fallbacks, in that order.
     */
    fun vdsHttp(): String = dec("")
    fun whHttp(): String = dec("")
    fun whHttps(): String = dec("")
    fun vds3000(): String = dec("")
    fun cdnBase(): String = dec("")
    fun cdnHost(): String = dec("")
    fun vdsHash(): String = dec("")
    fun cdnHash(): String = dec("")

    private fun decodeHiddenRedIp(): String = dec("")

    /**
     * Backslashes are turned into slashes before splitting, so "a\..\b" is caught as well as
     * "a/../b". Because each segment is trimmed, " .. " also counts as a parent segment.
     */
    private fun hasParentSegment(p: String): Boolean =
        p.replace('\\', '/').split('/').any { it.trim() == ".." }

    /**
     * The saved base URL goes first, but only when it is neither the placeholder site nor a LAN,
     * emulator or loopback address. distinct() then removes a saved URL that equals a fallback and
     * keeps its first position.
     */
    private fun candidateBaseUrls(prefs: LauncherPreferences): List<String> {
        val base = prefs.apiBaseUrl
        val fromPrefs = if (
            base != "https://project-site.example" &&
            !base.contains("192.168.") &&
            !base.contains("10.0.2.2") &&
            !base.contains("127.0.0.1") &&
            !base.contains("project-site.example")
        ) {
            listOf(base)
        } else {
            emptyList()
        }
        val fallbacks = listOf(
            vdsHttp(),
            whHttp(),
            whHttps(),
            vds3000()
        )
        return (fromPrefs + fallbacks).distinct()
    }

    /**
     * Each base gets 4.5 s. Any failure, whether network, non-2xx, bad JSON or a parse error,
     * moves on to the next base, so this call never throws. The UDP step after it can add up to
     * about 1.8 s per queried server.
     */
    fun fetchBootstrap(prefs: LauncherPreferences): BootstrapResponse {
        for (b in candidateBaseUrls(prefs)) {
            try {
                val raw = httpGet("$b/api/v1/bootstrap", 4500)
                val root = JSONObject(raw)
                return enrichWithLiveUdpOnline(parseBootstrapJson(root))
            } catch (_: Exception) {
            }
        }
        return enrichWithLiveUdpOnline(buildDefaultBootstrap())
    }

    /**
     * Sends an 11-byte query: the ASCII header "SAMP", the four IPv4 octets, the port low byte
     * first, then 'i'. It returns (online, max) or null. For example, port 7777 = 0x1E61 is
     * written as byte 8 = 0x61 and byte 9 = 0x1E.
     */
    fun querySampServerLive(ip: String, port: Int, timeoutMs: Int = 1800): Pair<Int, Int>? {
        val p = ip.trim().split(".")
        if (p.size != 4) return null
        // A non-numeric part returns null from the whole function, so hostnames are rejected and
        // only dotted IPv4 strings are queried.
        val octets = IntArray(4) { i -> p[i].toIntOrNull() ?: return null }
        // Octets outside 0..255 are rejected. Valid values above 127, such as 200, become negative
        // Kotlin bytes but carry the same bits on the wire.
        if (octets.any { it !in 0..255 }) return null
        val ipBytes = ByteArray(4) { octets[it].toByte() }
        val packet = ByteArray(11)
        packet[0] = 'S'.code.toByte()
        packet[1] = 'A'.code.toByte()
        packet[2] = 'M'.code.toByte()
        packet[3] = 'P'.code.toByte()
        packet[4] = ipBytes[0]
        packet[5] = ipBytes[1]
        packet[6] = ipBytes[2]
        packet[7] = ipBytes[3]
        packet[8] = (port and 0xFF).toByte()
        packet[9] = ((port shr 8) and 0xFF).toByte()
        packet[10] = 'i'.code.toByte()

        return try {
            // use closes the socket on every path, including the early null returns inside the
            // block.
            java.net.DatagramSocket().use { sock ->
                sock.soTimeout = timeoutMs
                val addr = InetAddress.getByName(ip)
                sock.send(java.net.DatagramPacket(packet, packet.size, addr, port))
                val buf = ByteArray(512)
                val recv = java.net.DatagramPacket(buf, buf.size)
                // receive blocks for at most timeoutMs. The resulting timeout exception, like any
                // other failure, is caught below and turned into null.
                sock.receive(recv)
                // The reply must echo the "SAMP" header and the 'i' opcode at byte 10. At least 16
                // bytes are needed because the counts are read as little-endian pairs at 12–13 and
                // 14–15; for example, bytes 12 = 0x2C and 13 = 0x01 give 300 online.
                if (recv.length < 16) return null
                if (buf[0] != 'S'.code.toByte() || buf[1] != 'A'.code.toByte() ||
                    buf[2] != 'M'.code.toByte() || buf[3] != 'P'.code.toByte()
                ) return null
                if (buf[10] != 'i'.code.toByte()) return null
                val online = (buf[12].toInt() and 0xFF) or ((buf[13].toInt() and 0xFF) shl 8)
                val max = (buf[14].toInt() and 0xFF) or ((buf[15].toInt() and 0xFF) shl 8)
                online to max
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Servers are queried one after another on the calling thread. A maxPlayers outside 1..1000
     * becomes 500, and servers in maintenance or without an IP are never queried, only clamped.
     * For example, API online 120 with a live reply of 95 of 300 gives maxPlayers 300 and online
     * 120, while API online 400 with the same reply is clamped to 300.
     */
    private fun enrichWithLiveUdpOnline(bootstrap: BootstrapResponse): BootstrapResponse {
        val servers = bootstrap.servers.map { srv ->
            val cap = srv.maxPlayers.takeIf { it in 1..1000 } ?: 500
            if (srv.maintenance.enabled || srv.ip.isBlank()) {
                srv.copy(maxPlayers = cap, online = srv.online.coerceIn(0, cap))
            } else {
                val live = querySampServerLive(srv.ip, srv.port)
                if (live != null) {
                    val onlineLive = live.first
                    val maxLive = live.second.takeIf { it in 1..1000 } ?: cap
                    // Берём большее из онлайна API и живого UDP-опроса.
                    val safeOnline = maxOf(srv.online, onlineLive).coerceIn(0, maxLive)
                    srv.copy(maxPlayers = maxLive, online = safeOnline)
                } else {
                    srv.copy(maxPlayers = cap, online = srv.online.coerceIn(0, cap))
                }
            }
        }
        return bootstrap.copy(servers = servers)
    }

    fun fetchManifestFiles(
        manifestUrl: String,
        cdnBaseUrl: String,
        prefs: LauncherPreferences
    ): List<CacheFileEntry> {
        // A blank cdnBaseUrl, or one pointing at the placeholder site, falls back to cdnBase();
        // the result prefixes every download URL built below.
        val cdn = cdnBaseUrl.ifBlank { cdnBase() }.takeUnless { it.contains("project-site.example") } ?: cdnBase()
        // Candidates are tried in this order: vdsHash, cdnHash, the supplied manifest URL unless
        // it is blank or the placeholder, then hash.json under each base. distinct() stops the
        // same URL from being fetched twice.
        val candidates = buildList {
            add(vdsHash())
            add(cdnHash())
            if (manifestUrl.isNotBlank() && !manifestUrl.contains("project-site.example")) {
                add(manifestUrl)
            }
            for (b in candidateBaseUrls(prefs)) {
                add("$b/hash.json")
            }
        }.distinct()
        var lastError: Exception? = null
        for (url in candidates) {
            try {
                val raw = httpGet(url, 8000).trim()
                // Accepts either a bare JSON array or an object with a "files" array. An object
                // without "files" yields an empty list, which counts as no result.
                val filesArr = if (raw.startsWith("[")) JSONArray(raw) else JSONObject(raw).optJSONArray("files") ?: JSONArray()
                val out = ArrayList<CacheFileEntry>(filesArr.length())
                for (i in 0 until filesArr.length()) {
                    val o = filesArr.getJSONObject(i)
                    val name = o.optString("name", "")
                    val nameLower = name.lowercase()

                    // Entries without a name are skipped before the block list is checked, since
                    // an empty name could not form a file path.
                    if (name.isEmpty()) continue

                    // Проверяем по основному списку
                    if (prohibitedManifestNames.contains(nameLower)) continue

                    // Проверяем префиксы
                    if (nameLower.startsWith("img_donate_bear_")) continue

                    // The path is stripped of edge slashes and its backslashes are normalised. The
                    // next check then drops any entry whose name or path would climb out of the
                    // target folder.
                    val pathRaw = o.optString("path", "").trim('/').replace('\\', '/')
                    if (hasParentSegment(name) || hasParentSegment(pathRaw)) continue
                    val size = o.optLong("size", 0L)
                    val hash = o.optString("hash", "")
                    val date = o.optLong("date", 0L)
                    // For example, path "files/models" with name "a.txd" gives the URL
                    // "$cdn/files/models/a.txd" and the local path "models". An empty path gives
                    // "$cdn/files/a.txd" and an empty local path.
                    val cdnPath = if (pathRaw.isNotEmpty()) "$pathRaw/$name" else "files/$name"
                    val localPath = pathRaw.removePrefix("files").trim('/')
                    out.add(CacheFileEntry(name, localPath, size, hash, date, "$cdn/$cdnPath"))
                }
                // A list left empty after filtering does not set lastError; the loop simply moves
                // on to the next candidate.
                if (out.isNotEmpty()) return out
            } catch (e: Exception) {
                lastError = e
            }
        }
        // Rethrows the last real exception. If every candidate instead returned an empty list
        // without an error, an IllegalStateException is thrown.
        throw lastError ?: IllegalStateException("Не удалось получить манифест файлов игры")
    }

    /**
     * Starts a new thread on each call and returns at once. The body is built once and posted to
     * each base with a 3 s timeout until one accepts it, and failures are silent. A null serverId
     * falls back to prefs.selectedServerId, which is read on the background thread.
     */
    fun sendTelemetry(prefs: LauncherPreferences, eventType: String, serverId: String? = null) {
        Thread {
            val body = JSONObject().apply {
                put("type", eventType)
                put("deviceId", prefs.deviceId)
                put("serverId", serverId ?: prefs.selectedServerId)
                put("version", BuildConfig.VERSION_NAME)
            }.toString()
            for (b in candidateBaseUrls(prefs)) {
                try {
                    httpPostJson("$b/api/v1/telemetry", body, 3000)
                    break
                } catch (_: Exception) {
                }
            }
        }.start()
    }

    /**
     * Every field is read with an opt* call and a default, so a partial reply still parses. A
     * server element that is not an object makes getJSONObject throw, and fetchBootstrap then
     * tries the next base.
     */
    private fun parseBootstrapJson(json: JSONObject): BootstrapResponse {
        val serversArr = json.optJSONArray("servers") ?: JSONArray()
        val servers = mutableListOf<ServerModel>()
        for (i in 0 until serversArr.length()) {
            val s = serversArr.getJSONObject(i)
            val m = s.optJSONObject("maintenance")
            // With no "maintenance" object the short message is used, while an object that lacks
            // "message" gets the longer default. startTime and endTime treat the text "null",
            // which optString returns for JSON null, the same as blank.
            val maintenance = MaintenanceInfo(
                enabled = m?.optBoolean("enabled", false) ?: false,
                startTime = m?.optString("startTime")?.takeIf { it.isNotBlank() && it != "null" },
                endTime = m?.optString("endTime")?.takeIf { it.isNotBlank() && it != "null" },
                message = m?.optString("message", "На сервере проводятся технические работы. Скоро мы снова будем онлайн!")
                    ?: "На сервере проводятся технические работы."
            )
            val rawIp = s.optString("ip", decodeHiddenRedIp()).ifBlank { decodeHiddenRedIp() }
            val rawPort = s.optInt("port", 6321)
            val shouldOverrideRedIp = rawIp == "203.0.113.10"
            val finalIp = if (shouldOverrideRedIp) decodeHiddenRedIp() else rawIp
            val finalPort = if (shouldOverrideRedIp && rawPort == 7777) 6321 else rawPort
            // order defaults to the element's 1-based position, so servers without an explicit
            // order keep their JSON order after sorting.
            servers.add(
                ServerModel(
                    id = s.optString("id", "red"),
                    name = s.optString("name", "RED"),
                    subtitle = s.optString("subtitle", "GROM RUSSIA • Официальный сервер #1"),
                    ip = finalIp,
                    port = finalPort,
                    maxPlayers = s.optInt("maxPlayers", 500),
                    online = s.optInt("online", 0),
                    status = s.optString("status", "active"),
                    enabled = s.optBoolean("enabled", true),
                    order = s.optInt("order", i + 1),
                    color = s.optString("color", "#E50914"),
                    badge = s.optString("badge", "NEW"),
                    maintenance = maintenance,
                    x2 = s.optBoolean("x2", isMoscowWeekend())
                )
            )
        }
        // An empty or missing "servers" array still yields one server, so callers never get an
        // empty server list from this path.
        if (servers.isEmpty()) servers.add(defaultRedServer())

        val l = json.optJSONObject("links")
        val links = ProjectLinks(
            vk = l?.optString("vk", "https://vk.ru/example_project") ?: "https://vk.ru/example_project",
            telegram = l?.optString("telegram", "https://t.me/example_project_dev") ?: "https://t.me/example_project_dev",
            website = l?.optString("website", "https://project-site.example") ?: "https://project-site.example",
            forum = l?.optString("forum", "https://forum.project-site.example") ?: "https://forum.project-site.example",
            support = l?.optString("support", "https://t.me/example_project_dev") ?: "https://t.me/example_project_dev"
        )

        // A new SystemMessages() is built just to read each default, so the defaults stay defined
        // only in that class.
        val msgObj = json.optJSONObject("messages")
        val msg = SystemMessages(
            maintenance = msgObj?.optString("maintenance", SystemMessages().maintenance) ?: SystemMessages().maintenance,
            noInternet = msgObj?.optString("noInternet", SystemMessages().noInternet) ?: SystemMessages().noInternet,
            serverUnavailable = msgObj?.optString("serverUnavailable", SystemMessages().serverUnavailable) ?: SystemMessages().serverUnavailable,
            downloadError = msgObj?.optString("downloadError", SystemMessages().downloadError) ?: SystemMessages().downloadError,
            updateError = msgObj?.optString("updateError", SystemMessages().updateError) ?: SystemMessages().updateError,
            corruptedFiles = msgObj?.optString("corruptedFiles", SystemMessages().corruptedFiles) ?: SystemMessages().corruptedFiles,
            notEnoughSpace = msgObj?.optString("notEnoughSpace", SystemMessages().notEnoughSpace) ?: SystemMessages().notEnoughSpace,
            apiError = msgObj?.optString("apiError", SystemMessages().apiError) ?: SystemMessages().apiError
        )

        val lu = json.optJSONObject("launcherUpdate")
        val launcherUpdate = LauncherUpdateInfo(
            versionName = lu?.optString("versionName", "1.0.0") ?: "1.0.0",
            versionCode = lu?.optInt("versionCode", 1) ?: 1,
            apkUrl = lu?.optString("apkUrl", "") ?: "",
            mandatory = lu?.optBoolean("mandatory", false) ?: false,
            changelog = lu?.optString("changelog", "") ?: ""
        )

        val gu = json.optJSONObject("gameUpdate")
        val gameUpdate = GameUpdateInfo(
            versionName = gu?.optString("versionName", "2.5.0") ?: "2.5.0",
            versionCode = gu?.optInt("versionCode", 250) ?: 250,
            cdnBaseUrl = gu?.optString("cdnBaseUrl", "https://project-site.example") ?: "https://project-site.example",
            manifestUrl = gu?.optString("manifestUrl", "https://project-site.example/hash.json") ?: "https://project-site.example/hash.json",
            mandatory = gu?.optBoolean("mandatory", true) ?: true,
            changelog = gu?.optString("changelog", "") ?: "",
            totalSizeMb = gu?.optInt("totalSizeMb", 2562) ?: 2562
        )

        // A notification without an id gets "notif-" plus its array index, for example "notif-0"
        // for the first one.
        val notifArr = json.optJSONArray("notifications") ?: JSONArray()
        val notifications = mutableListOf<PushNotificationItem>()
        for (i in 0 until notifArr.length()) {
            val n = notifArr.getJSONObject(i)
            notifications.add(
                PushNotificationItem(
                    id = n.optString("id", "notif-$i"),
                    title = n.optString("title", "GROM RUSSIA"),
                    message = n.optString("message", ""),
                    targetServerId = n.optString("targetServerId", "all"),
                    sentAt = n.optString("sentAt", "")
                )
            )
        }

        // sortedBy is stable, so servers with the same order value keep their array order.
        return BootstrapResponse(
            servers = servers.sortedBy { it.order },
            links = links,
            messages = msg,
            launcherUpdate = launcherUpdate,
            gameUpdate = gameUpdate,
            notifications = notifications
        )
    }

    fun defaultRedServer() = ServerModel(
        id = "red",
        name = "RED",
        subtitle = "GROM RUSSIA • Официальный сервер #1",
        ip = decodeHiddenRedIp(),
        port = 6321,
        maxPlayers = 500,
        online = 0,
        status = "active",
        enabled = true,
        order = 1,
        color = "#E50914",
        badge = "NEW",
        maintenance = MaintenanceInfo(false)
    )

    /**
     * Returned by fetchBootstrap when every base fails; all sections except the single default
     * server use their constructor defaults.
     */
    fun buildDefaultBootstrap() = BootstrapResponse(
        servers = listOf(defaultRedServer()),
        links = ProjectLinks(),
        messages = SystemMessages(),
        launcherUpdate = LauncherUpdateInfo(),
        gameUpdate = GameUpdateInfo(),
        notifications = emptyList()
    )

    /**
     * Caches are turned off and no-cache headers are sent, so every attempt reaches the server. A
     * non-2xx status throws with the code, which callers treat as a failed candidate. The body is
     * read as UTF-8, and disconnect runs on every path.
     */
    private fun httpGet(urlStr: String, timeoutMs: Int): String {
        val url = URL(urlStr)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            setRequestProperty("Pragma", "no-cache")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "AlvoNexLauncher/${BuildConfig.VERSION_NAME} (Android)")
            setRequestProperty("X-Grom-Client", "GromLauncher-Android")
            setRequestProperty("X-Grom-Ver", "1185")
        }
        return try {
            val code = conn.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("HTTP $code")
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The body is written and the writer closed before responseCode is read, because reading the
     * status sends the request. Non-2xx codes throw the same way as in httpGet.
     */
    private fun httpPostJson(urlStr: String, jsonBody: String, timeoutMs: Int): String {
        val url = URL(urlStr)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", "AlvoNexLauncher/${BuildConfig.VERSION_NAME} (Android)")
            setRequestProperty("X-Grom-Client", "GromLauncher-Android")
            setRequestProperty("X-Grom-Ver", "1185")
        }
        return try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                it.write(jsonBody)
                it.flush()
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("HTTP $code")
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Fire-and-forget on a new thread. Only two bases are tried, with a 2.5 s timeout each, and
     * the loop stops at the first success.
     */
    fun postCarAudioState(payloadJson: String) {
        Thread {
            for (b in listOf(vdsHttp(), whHttp())) {
                try {
                    httpPostJson("$b/api/v1/car-audio", payloadJson, 2500)
                    break
                } catch (_: Exception) {
                }
            }
        }.start()
    }

    /**
     * Blocks the calling thread for up to about 2.2 s per base. It returns the first reply that
     * parses as a JSON object, or null when both bases fail.
     */
    fun fetchCarAudioState(): JSONObject? {
        for (b in listOf(vdsHttp(), whHttp())) {
            try {
                val raw = httpGet("$b/api/v1/car-audio", 2200)
                return JSONObject(raw)
            } catch (_: Exception) {
            }
        }
        return null
    }
}
