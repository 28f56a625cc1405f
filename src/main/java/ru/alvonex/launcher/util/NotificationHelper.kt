/*
 * Keeps the app's own notification area and background work limited to its push and download
 * channels, then polls the server for push messages and shows the unseen ones. Polling has three
 * triggers: a one-shot wake-up alarm, a persisted JobScheduler job and an in-process daemon
 * thread. Each poll fetches bootstrap data and passes its notifications to
 * processIncomingNotifications, which purges again and re-arms the alarm and job. A seen-id set
 * kept in LauncherPreferences stops repeats, and the first processed batch is stored silently as a
 * baseline.
 */
package ru.alvonex.launcher.util

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicBoolean
import ru.alvonex.launcher.model.PushNotificationItem
import ru.alvonex.launcher.network.ApiClient
import ru.alvonex.launcher.prefs.LauncherPreferences
import ru.alvonex.launcher.ui.MainActivity

/**
 * Фоновый сбор и отображение push-уведомлений GROM RUSSIA.
 */
object NotificationHelper {
    private const val PUSH_CHANNEL_ID = "grom_push_notifications_high"
    private const val DOWNLOAD_CHANNEL_ID = "grom_download_channel"
    /**
     * Used both to schedule the polling job and to exempt it from the purge, so the two places
     * must keep the same id.
     */
    private const val JOB_ID_BG_NOTIFICATIONS = 650011
    /**
     * With FLAG_UPDATE_CURRENT, a fixed request code gives an equal PendingIntent on every call,
     * so a new alarm replaces the pending one rather than adding to it.
     */
    private const val ALARM_REQ_CODE = 650012

    /**
     * Process-wide flag; compareAndSet on it allows only one poller thread per process.
     */
    private val daemonRunning = AtomicBoolean(false)

    /**
     * Volatile so a write from one thread is visible to reads on other threads.
     */
    @Volatile
    var isGameRunning: Boolean = false

    fun purgeForeignNotificationsAndJobs(context: Context) {
        runCatching {
            val appCtx = context.applicationContext ?: context
            val jobScheduler = appCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
            // allPendingJobs lists only this app's jobs, so every job of the app except the
            // polling job is cancelled.
            jobScheduler?.allPendingJobs?.forEach { job ->
                if (job.id != JOB_ID_BG_NOTIFICATIONS) {
                    runCatching { jobScheduler.cancel(job.id) }
                }
            }

            val notificationManager = appCtx.getSystemService(NotificationManager::class.java) ?: return@runCatching
            // Channels exist only from API 26, so on older systems the purge stops after
            // cancelling jobs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@runCatching

            val preservedChannelIds = setOf(PUSH_CHANNEL_ID, DOWNLOAD_CHANNEL_ID)
            notificationManager.notificationChannels.forEach { channel ->
                val channelId = channel.id ?: return@forEach
                // Every channel of the app except the push and download channels is deleted.
                if (channelId !in preservedChannelIds) {
                    runCatching {
                        notificationManager.deleteNotificationChannel(channelId)
                    }
                }
            }

            notificationManager.activeNotifications.forEach { statusBarNotification ->
                val channelId = statusBarNotification.notification?.channelId.orEmpty()
                val text = statusBarNotification.notification
                    ?.extras
                    ?.getCharSequence(Notification.EXTRA_TEXT)
                    ?.toString()
                    .orEmpty()
                val title = statusBarNotification.notification
                    ?.extras
                    ?.getCharSequence(Notification.EXTRA_TITLE)
                    ?.toString()
                    .orEmpty()

                val isGromChannel = channelId == PUSH_CHANNEL_ID || channelId == DOWNLOAD_CHANNEL_ID
                // A notification is also cancelled inside an allowed channel if its title or text
                // contains one of these keywords, compared ignoring case.
                val isForeignContent = title.contains("GROZNY", ignoreCase = true) ||
                    title.contains("BLACK", ignoreCase = true) ||
                    text.contains("вперёд в бой", ignoreCase = true)

                if (!isGromChannel || isForeignContent) {
                    // Удаляем уведомления из чужих каналов и со сторонним содержимым
                    runCatching {
                        notificationManager.cancel(statusBarNotification.tag, statusBarNotification.id)
                    }
                }
            }
        }
    }

    /**
     * Сравнивает полученные с сервера уведомления с кэшем виденных ранее и
     * выводит в шторку системы только НОВЫЕ сообщения для текущего сервера/всех серверов.
     */
    fun processIncomingNotifications(
        context: Context,
        prefs: LauncherPreferences,
        notifications: List<PushNotificationItem>
    ) {
        // Purging and re-arming run before the baseline check, so even the first call starts
        // background polling.
        purgeForeignNotificationsAndJobs(context)
        ensureBackgroundPollingStarted(context)

        // Первый запуск: молча запоминаем все сообщения, чтобы не спамить историей
        if (!prefs.isNotificationsBaselineInitialized) {
            // Runs even for an empty list, so the baseline flag is set on the first call no matter
            // what the server sent.
            notifications.forEach { prefs.markNotificationSeen(it.id) }
            prefs.isNotificationsBaselineInitialized = true
            return
        }

        // Checked only after the baseline step, so an empty first batch still completes
        // initialization.
        if (notifications.isEmpty()) return

        ensureChannel(context)
        val notificationManager = context.getSystemService(NotificationManager::class.java) ?: return

        notifications.forEach { item ->
            // Не дублируем уже показанные
            if (prefs.isNotificationSeen(item.id)) return@forEach

            // Фильтрация по игровым серверам
            val isTargeted = item.targetServerId == "all" || item.targetServerId == prefs.selectedServerId
            // Untargeted items are not marked seen, so they can still be shown later if
            // selectedServerId changes to match them.
            if (!isTargeted) return@forEach

            // Marked seen before notify, so an item blocked by a missing permission is not retried
            // on later polls.
            prefs.markNotificationSeen(item.id)

            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            } ?: Intent(context, MainActivity::class.java)

            // The hash of the item id acts as the request code so each message gets its own
            // PendingIntent, and FLAG_IMMUTABLE is required for PendingIntents on newer Android
            // versions.
            val pendingIntent = PendingIntent.getActivity(
                context,
                item.id.hashCode(),
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // An icon value of 0 means the app declares none, so a system icon is used, because a
            // notification without a small icon is rejected.
            val smallIconResId = context.applicationInfo.icon
                .takeIf { it != 0 }
                ?: android.R.drawable.ic_dialog_info

            val systemNotification = NotificationCompat.Builder(context, PUSH_CHANNEL_ID)
                .setSmallIcon(smallIconResId)
                .setContentTitle(item.title)
                .setContentText(item.message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(item.message))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            try {
                // Reuses the hash of the item id as the notification id, so two items whose ids
                // hash to the same value replace each other in the shade.
                notificationManager.notify(item.id.hashCode(), systemNotification)
            } catch (_: SecurityException) {
                // Нет разрешения на показ уведомлений — пропускаем
            }
        }
    }

    /**
     * Запускает фоновый опрос сервера: разовый будильник AlarmManager,
     * задачу JobScheduler и поток-демон внутри процесса.
     */
    fun ensureBackgroundPollingStarted(context: Context) {
        val appCtx = context.applicationContext ?: context
        // The purge runs here too, so a poll purges several times through
        // processIncomingNotifications and this method.
        purgeForeignNotificationsAndJobs(appCtx)
        ensureChannel(appCtx)

        // 1. Будильник AlarmManager через 60 секунд
        scheduleNextAlarm(appCtx, delayMs = 60_000L)

        // 2. Системный JobScheduler (страхующий)
        schedulePeriodicJob(appCtx)

        // 3. Поток-демон внутри процесса, запускается один раз
        if (daemonRunning.compareAndSet(false, true)) {
            Thread {
                while (true) {
                    try {
                        // The sleep comes first, so the first daemon poll happens 20 s after the
                        // thread starts, not at once.
                        Thread.sleep(20_000L) // опрос сервера каждые 20 секунд
                        pollServerNotificationsOnce(appCtx)
                    } catch (_: Throwable) {
                        // Не даем демону остановиться из-за ошибок
                    }
                }
            }.apply {
                name = "GromBgNotificationPoller"
                // A daemon thread does not keep the process alive on its own.
                isDaemon = true
            }.start()
        }
    }

    fun pollServerNotificationsOnce(context: Context) {
        runCatching {
            val appCtx = context.applicationContext ?: context
            purgeForeignNotificationsAndJobs(appCtx)
            val prefs = LauncherPreferences(appCtx)
            // Any network or parsing failure is swallowed by runCatching, so a failed poll just
            // waits for the next trigger.
            val bootstrap = ApiClient.fetchBootstrap(prefs)
            processIncomingNotifications(appCtx, prefs, bootstrap.notifications)
        }
    }

    fun scheduleNextAlarm(context: Context, delayMs: Long = 120_000L) {
        runCatching {
            val appCtx = context.applicationContext
            val alarmManager = appCtx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return@runCatching
            // The explicit receiver class and fixed action make up the Intent that the
            // PendingIntent compares, which keeps the same alarm slot on every call.
            val intent = Intent(appCtx, GromBackgroundNotificationPushReceiver01::class.java).apply {
                action = "ru.alvonex.launcher.ACTION_BG_PUSH_POLL"
            }
            val pi = PendingIntent.getBroadcast(
                appCtx,
                ALARM_REQ_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val triggerAt = SystemClock.elapsedRealtime() + delayMs
            // ELAPSED_REALTIME_WAKEUP counts time since boot, deep sleep included, and wakes the
            // device, and setAndAllowWhileIdle lets it fire in Doze with inexact timing.
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
        }
    }

    /**
     * Планирует задачу JobScheduler с задержкой 60–180 секунд при наличии сети.
     */
    fun schedulePeriodicJob(context: Context) {
        runCatching {
            val appCtx = context.applicationContext
            val jobScheduler = appCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
                ?: return@runCatching
            val jobServiceComponent = ComponentName(
                appCtx,
                GromBackgroundNotificationPeriodicSyncJobService001::class.java
            )
            // The job becomes runnable after 60 s once any network is present, and the 180 s
            // deadline lets it run even without a network.
            val jobBuilder = JobInfo.Builder(JOB_ID_BG_NOTIFICATIONS, jobServiceComponent)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setMinimumLatency(60_000L)
                .setOverrideDeadline(180_000L)

            jobScheduler.schedule(jobBuilder.build())
        }
    }

    private fun ensureChannel(context: Context) {
        // Creating a channel that already exists keeps user-changed settings such as importance,
        // so calling this on every poll is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                PUSH_CHANNEL_ID,
                "Оповещения GROM RUSSIA",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Официальные Push-уведомления от администрации GROM RUSSIA"
                enableVibration(true)
                enableLights(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            val manager = context.getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }
}
