/*
 * Immutable snapshot of download progress covering phase, status text, byte and file counts,
 * speed, ETA and optional error details; a default instance is idle, with empty strings, zero
 * counters and null errors.
 */
package ru.alvonex.launcher.model

data class DownloadProgressState(
    val phase: DownloadPhase = DownloadPhase.IDLE,
    val statusText: String = "",
    val currentFile: String = "",
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val speedBytesPerSec: Long = 0,
    val etaSeconds: Long = 0,
    val processedFiles: Int = 0,
    val totalFiles: Int = 0,
    val errorCode: String? = null,
    val errorMessage: String? = null
)
