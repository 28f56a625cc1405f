/*
 * Describes an app release: version, download URL, mandatory flag, changelog; all fields default.
 */
package ru.alvonex.launcher.model

data class LauncherUpdateInfo(
    val versionName: String = "1.0.0",
    val versionCode: Int = 1,
    val apkUrl: String = "",
    val mandatory: Boolean = false,
    val changelog: String = ""
)
