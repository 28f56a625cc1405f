package ru.alvonex.launcher.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Foreground-сервис, удерживающий процесс на время загрузок.
 */
class DownloadService0000000 : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DownloadService.startForegroundCompat(this)
        return START_STICKY
    }
}
