/*
 * Describes one cached file by name, path, size, hash, date and download URL.
 */
package ru.alvonex.launcher.model

data class CacheFileEntry(
    val name: String,
    val path: String,
    val size: Long,
    val hash: String,
    val date: Long,
    val url: String
)
