/*
 * Bundles the server list, project links, system messages, launcher and game update info, and push
 * notifications into one value.
 */
package ru.alvonex.launcher.model

data class BootstrapResponse(
    val servers: List<ServerModel>,
    val links: ProjectLinks,
    val messages: SystemMessages,
    val launcherUpdate: LauncherUpdateInfo,
    val gameUpdate: GameUpdateInfo,
    val notifications: List<PushNotificationItem>
)
