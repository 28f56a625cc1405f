/*
 * Server entry bundling connection, capacity, display and MaintenanceInfo fields.
 */
package ru.alvonex.launcher.model

/**
 * x2 calls isMoscowWeekend() only when omitted at construction; copy() keeps the existing value.
 */
data class ServerModel(
    val id: String,
    val name: String,
    val subtitle: String,
    val ip: String,
    val port: Int,
    val maxPlayers: Int,
    val online: Int,
    val status: String,
    val enabled: Boolean,
    val order: Int,
    val color: String,
    val badge: String,
    val maintenance: MaintenanceInfo,
    val x2: Boolean = isMoscowWeekend()
)
