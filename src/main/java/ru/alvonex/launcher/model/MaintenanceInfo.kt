/*
 * Maintenance flag, off by default, with nullable start/end times and a default message.
 */
package ru.alvonex.launcher.model

data class MaintenanceInfo(
    val enabled: Boolean = false,
    val startTime: String? = null,
    val endTime: String? = null,
    val message: String = "На сервере проводятся технические работы. Скоро мы снова будем онлайн!"
)
