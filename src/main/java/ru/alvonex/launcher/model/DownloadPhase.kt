/*
 * Lists the download phases, from idle through checking, downloading, paused, completed and error.
 */
package ru.alvonex.launcher.model

enum class DownloadPhase {
    IDLE,
    CHECKING_HASHES,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    ERROR
}
