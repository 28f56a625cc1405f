/*
 * Push notification; targetServerId defaults to "all", sentAt may be null.
 */
package ru.alvonex.launcher.model

data class PushNotificationItem(
    val id: String,
    val title: String,
    val message: String,
    val targetServerId: String = "all",
    val sentAt: String? = null
)
