/*
 * Game update metadata whose defaults describe a mandatory version 2.5.0 (code 250) of 2562 MB,
 * with CDN and manifest URLs taken from ApiClient whenever they are not passed.
 */
package ru.alvonex.launcher.model

import ru.alvonex.launcher.network.ApiClient

data class GameUpdateInfo(
    val versionName: String = "2.5.0",
    val versionCode: Int = 250,
    val cdnBaseUrl: String = ApiClient.cdnBase(),
    val manifestUrl: String = ApiClient.vdsHash(),
    val mandatory: Boolean = true,
    val changelog: String = "",
    val totalSizeMb: Int = 2562
)
