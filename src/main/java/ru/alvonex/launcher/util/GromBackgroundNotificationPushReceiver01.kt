package ru.alvonex.launcher.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Будильник фонового опроса: один опрос сервера вне главного потока и следующий будильник.
 */
class GromBackgroundNotificationPushReceiver01 : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val appCtx = context.applicationContext ?: context
        val pending = goAsync()
        Thread {
            try {
                NotificationHelper.pollServerNotificationsOnce(appCtx)
                NotificationHelper.scheduleNextAlarm(appCtx)
            } finally {
                pending?.finish()
            }
        }.start()
    }
}
