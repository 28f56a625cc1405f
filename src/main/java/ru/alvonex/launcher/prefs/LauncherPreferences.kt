/*
 * Keeps the launcher's settings in one private SharedPreferences file and turns them into the
 * config files the game reads. The constructor seeds default graphics, sound and control values
 * once per group, using an integer flag for each group. It also drops a stored nickname that fails
 * the Name_Surname pattern. Typed properties read and write single keys, clamping or rounding
 * numbers so out-of-range values do not surface. saveSelectedServer and syncEngineConfigFiles
 * build SAMP/settings.ini and gameSettings.json from those same getters, so the files reflect
 * whatever was stored before the call.
 */
package ru.alvonex.launcher.prefs

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.UUID
import org.json.JSONObject
import ru.alvonex.launcher.model.ServerModel
import ru.alvonex.launcher.network.ApiClient

class LauncherPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    /**
     * The last server passed to saveSelectedServer is kept only in memory for this instance and is
     * not restored from preferences.
     */
    private var selectedServer: ServerModel? = null

    init {
        // Старые версии хранили флаги инициализации как Boolean — сбрасываем их
        val all = prefs.all
        // Removal must come before the getInt checks below, because getInt on a key holding a
        // Boolean throws ClassCastException. After removal both groups count as uninitialised and
        // get their defaults rewritten.
        if (all["IS_INIT_SETTING_GRAPHIC_new"] is Boolean || all["INIT_SETTING_SOUND_WITH_NEW_PARAM"] is Boolean) {
            prefs.edit().remove("IS_INIT_SETTING_GRAPHIC_new").remove("INIT_SETTING_SOUND_WITH_NEW_PARAM").apply()
        }
        // A value of -1 marks a missing flag. Once the flag is 1 these defaults are never written
        // again, so changing a default here only affects fresh or cleared data.
        if (prefs.getInt("IS_INIT_SETTING_GRAPHIC_new", -1) == -1) {
            prefs.edit().putInt("IS_INIT_SETTING_GRAPHIC_new", 1).putInt("value_of_resolution_new", 100)
                .putInt("effect_quality_new", 1).putInt("water_quality_new", 1).putInt("shadow_quality_new", 1)
                .putInt("reflection_on_car_new", 1).putInt("distance_new", 75).putInt("vegetation", 1)
                .putInt("fps_new", 60).putInt("ssaa_new", 0).apply()
        }
        if (prefs.getInt("INIT_SETTING_SOUND_WITH_NEW_PARAM", -1) == -1) {
            prefs.edit().putInt("INIT_SETTING_SOUND_WITH_NEW_PARAM", 1).putInt("all_sound_new", 100)
                .putInt("speaker_vol", 100).putInt("show_speakers", 1).putInt("show_voice_chat", 1)
                .putInt("always_on_voice_chat", 0).putInt("mute_micro", 20).putInt("radio_without_censorship", 0)
                .putInt("block_audio_streams", 0).apply()
        }
        // Control defaults, including PRIVACY set to true, depend on their own flag, independent
        // of the graphics and sound groups.
        if (prefs.getInt("IS_INIT_SETTING_CONTROL_updated", -1) == -1) {
            prefs.edit().putInt("IS_INIT_SETTING_CONTROL_updated", 1).putInt("car_control_new", 0)
                .putFloat("car_control_sensibility_new", 1.0f).putInt("hud_version", 1).putInt("chat_version", 1)
                .putInt("keyboard_version", 1).putFloat("camSensX_new", 1.0f).putFloat("camSensY_new", 1.0f)
                .putFloat("", 1.0f).putFloat("", 1.0f).putInt("look_back_new", 1)
                .putBoolean("PRIVACY", true).apply()
        }
        // Сохранённый ник с неверным форматом стираем
        val storedNick = prefs.getString("players_nick", "") ?: ""
        // An empty nick is left alone. Anything else must be two Latin-letter parts of 2 to 15
        // letters joined by one underscore: "Ivan_Petrov" passes, while "Ivan" or a Cyrillic name
        // is cleared.
        if (storedNick.isNotEmpty() && !storedNick.matches(Regex("^[A-Za-z]{2,15}_[A-Za-z]{2,15}$"))) {
            prefs.edit().putString("players_nick", "").apply()
        }
    }

    /** Идентификатор устройства; создаётся при первом обращении. */
    val deviceId: String
        get() {
            // A blank stored value counts as absent, so a new id is generated.
            val stored = prefs.getString("device_uuid", null)
            if (!stored.isNullOrBlank()) return stored
            // The id is "grom-" plus the first 12 characters of a random UUID string, which are
            // eight hex digits, a dash and three hex digits. apply() updates memory at once, so
            // later reads in this process return the same id.
            val id = "grom-" + UUID.randomUUID().toString().take(12)
            prefs.edit().putString("device_uuid", id).apply()
            return id
        }

    var nickname: String
        get() {
            val raw = prefs.getString("players_nick", "") ?: ""
            // The getter re-checks the pattern, so a malformed value under this key still reads as
            // empty.
            return if (raw.matches(Regex("^[A-Za-z]{2,15}_[A-Za-z]{2,15}$"))) raw else ""
        }
        set(value) {
            // Input is trimmed before matching, and invalid input overwrites any previous nick
            // with an empty string. For example, " Ivan_Petrov " saves "Ivan_Petrov", while "ivan"
            // saves "".
            val valid = if (value.trim().matches(Regex("^[A-Za-z]{2,15}_[A-Za-z]{2,15}$"))) {
                value.trim()
            } else {
                ""
            }
            prefs.edit().putString("players_nick", valid).apply()
        }

    /**
     * The getter returns "red" when nothing was stored.
     */
    var selectedServerId: String
        get() = prefs.getString("selected_server_id", "red") ?: "red"
        set(value) = prefs.edit().putString("selected_server_id", value).apply()

    /**
     * The index is stored under USER_SERVER, apart from the id; only saveSelectedServer updates
     * the two together.
     */
    var selectedServerIndex: Int
        get() = prefs.getInt("USER_SERVER", 0)
        set(value) = prefs.edit().putInt("USER_SERVER", value).apply()

    /**
     * The ini file is rewritten with the currently stored nickname, so the nickname must be set
     * before this call to reach the file.
     */
    fun saveSelectedServer(server: ServerModel, index: Int) {
        selectedServer = server
        selectedServerId = server.id
        selectedServerIndex = index
        // Обновляем SAMP/settings.ini под выбранный сервер
        writeSampSettingsIni(nickname, server)
    }

    /**
     * Volume is clamped to 0..100 both on write and on read, so a bad stored value never reaches
     * the engine files.
     */
    var soundEffectsVolume: Int
        get() = prefs.getInt("all_sound_new", 100).coerceIn(0, 100)
        set(value) = prefs.edit().putInt("all_sound_new", value.coerceIn(0, 100)).apply()

    var speakerVolume: Int
        get() = prefs.getInt("speaker_vol", 100).coerceIn(0, 100)
        set(value) = prefs.edit().putInt("speaker_vol", value.coerceIn(0, 100)).apply()

    var showSpeakers: Boolean
        get() = prefs.getInt("show_speakers", 1) == 1
        set(value) = prefs.edit().putInt("show_speakers", if (value) 1 else 0).apply()

    var voiceChatEnabled: Boolean
        get() = prefs.getInt("show_voice_chat", 1) == 1
        set(value) = prefs.edit().putInt("show_voice_chat", if (value) 1 else 0).apply()

    var alwaysOnMic: Boolean
        get() = prefs.getInt("always_on_voice_chat", 0) == 1
        set(value) = prefs.edit().putInt("always_on_voice_chat", if (value) 1 else 0).apply()

    var micMuteTimerSec: Int
        get() = prefs.getInt("mute_micro", 20).coerceIn(5, 60)
        set(value) {
            // The value is clamped to 5..60, then rounded to the nearest multiple of 5 by integer
            // division. For example, 7 gives (7+2)/5*5 = 5, 8 gives 10, and 60 stays 60.
            val stepped = ((value.coerceIn(5, 60) + 2) / 5) * 5
            prefs.edit().putInt("mute_micro", stepped.coerceIn(5, 60)).apply()
        }

    var uncensoredRadio: Boolean
        get() = prefs.getInt("radio_without_censorship", 0) == 1
        set(value) = prefs.edit().putInt("radio_without_censorship", if (value) 1 else 0).apply()

    var blockAudioStreams: Boolean
        get() = prefs.getInt("block_audio_streams", 0) == 1
        set(value) = prefs.edit().putInt("block_audio_streams", if (value) 1 else 0).apply()

    var resolutionPercent: Int
        get() = prefs.getInt("value_of_resolution_new", 100).coerceIn(50, 100)
        set(value) {
            // The value is rounded to the nearest 10 within 50..100. For example, 74 gives
            // (74+5)/10*10 = 70, 75 gives 80, and 100 stays 100.
            val stepped = ((value.coerceIn(50, 100) + 5) / 10) * 10
            prefs.edit().putInt("value_of_resolution_new", stepped.coerceIn(50, 100)).apply()
        }

    /**
     * Quality levels are 0, 1 or 2, and any other value is clamped into that range.
     */
    var effectsQuality: Int
        get() = prefs.getInt("effect_quality_new", 1).coerceIn(0, 2)
        set(value) = prefs.edit().putInt("effect_quality_new", value.coerceIn(0, 2)).apply()

    var waterQuality: Int
        get() = prefs.getInt("water_quality_new", 1).coerceIn(0, 2)
        set(value) = prefs.edit().putInt("water_quality_new", value.coerceIn(0, 2)).apply()

    var shadowsQuality: Int
        get() = prefs.getInt("shadow_quality_new", 1).coerceIn(0, 2)
        set(value) = prefs.edit().putInt("shadow_quality_new", value.coerceIn(0, 2)).apply()

    var carReflections: Int
        get() = prefs.getInt("reflection_on_car_new", 1).coerceIn(0, 2)
        set(value) = prefs.edit().putInt("reflection_on_car_new", value.coerceIn(0, 2)).apply()

    var drawDistancePercent: Int
        get() = prefs.getInt("distance_new", 75).coerceIn(25, 100)
        set(value) {
            // The value moves in steps of 5 within 25..100. For example, 26 gives (26+2)/5*5 = 25,
            // and 28 gives 30.
            val stepped = ((value.coerceIn(25, 100) + 2) / 5) * 5
            prefs.edit().putInt("distance_new", stepped.coerceIn(25, 100)).apply()
        }

    var vegetationQuality: Int
        get() = prefs.getInt("vegetation", 1).coerceIn(0, 2)
        set(value) = prefs.edit().putInt("vegetation", value.coerceIn(0, 2)).apply()

    /**
     * Unlike the other graphics values, fps is neither clamped nor rounded on read or write.
     */
    var maxFps: Int
        get() = prefs.getInt("fps_new", 60)
        set(value) = prefs.edit().putInt("fps_new", value).apply()

    var ssaaEnabled: Boolean
        get() = prefs.getInt("ssaa_new", 0) == 1
        set(value) = prefs.edit().putInt("ssaa_new", if (value) 1 else 0).apply()

    var isCacheVerified: Boolean
        get() = prefs.getBoolean("cache_verified", false)
        set(value) = prefs.edit().putBoolean("cache_verified", value).apply()

    /** versionCode установленной игры */
    var installedGameVersionCode: Int
        get() = prefs.getInt("installed_game_version_code", 0)
        set(value) = prefs.edit().putInt("installed_game_version_code", value).apply()

    /**
     * The setter trims the URL, and the getter falls back to the default when no URL is stored.
     */
    var apiBaseUrl: String
        get() = prefs.getString("custom_api_url", "https://launcher.example") ?: "https://launcher.example"
        set(value) = prefs.edit().putString("custom_api_url", value.trim()).apply()

    var language: String
        get() = prefs.getString("app_language", "ru") ?: "ru"
        set(value) = prefs.edit().putString("app_language", value).apply()

    /** Базовая линия уведомлений уже выставлена. */
    var isNotificationsBaselineInitialized: Boolean
        get() = prefs.getBoolean("notifications_baseline_initialized", false)
        set(value) = prefs.edit().putBoolean("notifications_baseline_initialized", value).apply()

    /** Локально просмотренные уведомления. */
    fun isNotificationSeen(id: String): Boolean {
        // Seen ids live in one string set under seen_notifications. An id counts as seen only
        // after it was passed to markNotificationSeen.
        val set = prefs.getStringSet("seen_notifications", emptySet()) ?: emptySet()
        return id in set
    }

    fun markNotificationSeen(id: String) {
        // The set is copied into a new mutable set before adding, so the instance returned by
        // getStringSet is not changed in place and the editor gets a fresh set. Adding an existing
        // id leaves the set unchanged.
        val set = (prefs.getStringSet("seen_notifications", emptySet()) ?: emptySet()).toMutableSet()
        set.add(id)
        prefs.edit().putStringSet("seen_notifications", set).apply()
    }

    var isFirstInstallReported: Boolean
        get() = prefs.getBoolean("first_install_reported", false)
        set(value) = prefs.edit().putBoolean("first_install_reported", value).apply()

    /**
     * The context is used only for the file locations in the two writers below.
     */
    private val context: Context = context


    /** Синхронизировать gameSettings.json со всеми настройками (и SAMP/settings.ini). */
    fun syncEngineConfigFiles(server: ServerModel?) {
        // settings.ini is written first in its own try block, so it can succeed even when the JSON
        // write below fails.
        writeSampSettingsIni(nickname, server)
        try {
            // The external files directory is preferred, with internal storage as the fallback
            // when it returns null.
            val root = context.getExternalFilesDir(null) ?: context.filesDir
            val data = JSONObject().apply {
                put("players_nick", nickname)
                // Without a server, the stored id and port 6321 are used.
                put("server_id", server?.id ?: selectedServerId)
                put("server_ip", server?.ip ?: ApiClient.dec(""))
                put("server_port", server?.port ?: 6321)
                // Every value passes through the getters above, so it is already clamped and
                // stepped. Booleans are written as 1 or 0, matching how the preference keys store
                // them.
                put("value_of_resolution_new", resolutionPercent)
                put("effect_quality_new", effectsQuality)
                put("water_quality_new", waterQuality)
                put("shadow_quality_new", shadowsQuality)
                put("reflection_on_car_new", carReflections)
                put("distance_new", drawDistancePercent)
                put("vegetation", vegetationQuality)
                put("fps_new", maxFps)
                put("ssaa_new", if (ssaaEnabled) 1 else 0)
                put("all_sound_new", soundEffectsVolume)
                put("speaker_vol", speakerVolume)
                put("show_speakers", if (showSpeakers) 1 else 0)
                put("show_voice_chat", if (voiceChatEnabled) 1 else 0)
                put("always_on_voice_chat", if (alwaysOnMic) 1 else 0)
                put("mute_micro", micMuteTimerSec)
                put("radio_without_censorship", if (uncensoredRadio) 1 else 0)
                put("block_audio_streams", if (blockAudioStreams) 1 else 0)
            }
            // toString(2) pretty-prints the JSON with two-space indentation and replaces the whole
            // file. Any exception is swallowed, so a failed write gives no signal to the caller.
            File(root, "gameSettings.json").writeText(data.toString(2), Charsets.UTF_8)
        } catch (_: Exception) {}
    }

    /** Пишет SAMP/settings.ini (ник и сервер). */
    private fun writeSampSettingsIni(nick: String, server: ServerModel?) {
        try {
            val root = context.getExternalFilesDir(null) ?: context.filesDir
            val sampDir = File(root, "SAMP")
            // mkdirs creates SAMP and any missing parent folders only when the folder is absent.
            if (!sampDir.exists()) sampDir.mkdirs()
            val file = File(sampDir, "settings.ini")
            val ip = server?.ip ?: ApiClient.dec("")
            val port = server?.port ?: 6321
            // The file is a one-section INI. voice mirrors voiceChatEnabled as 1 or 0, and fps is
            // the unclamped maxFps.
            val content = buildString {
                append("[client]\n")
                append("name = ").append(nick).append('\n')
                append("host = ").append(ip).append('\n')
                append("port = ").append(port).append('\n')
                append("fps = ").append(maxFps).append('\n')
                append("voice = ").append(if (voiceChatEnabled) 1 else 0).append('\n')
            }
            // If this write throws, the copy at the root below is not written either.
            file.writeText(content, Charsets.UTF_8)
            // копия в корне папки
            File(root, "settings.ini").writeText(content, Charsets.UTF_8)
        } catch (_: Exception) {}
    }

}
