package ru.alvonex.launcher.util

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * Задача JobScheduler: один опрос сервера вне главного потока, затем следующая задача.
 */
class GromBackgroundNotificationPeriodicSyncJobService001 : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        val appCtx = applicationContext
        Thread {
            NotificationHelper.pollServerNotificationsOnce(appCtx)
            jobFinished(params, false)
            NotificationHelper.schedulePeriodicJob(appCtx)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = false
}
