/*
 * Runs the game-cache download as a process-wide singleton kept in the companion object. Intents
 * reach dispatchCommand, directly or through onStartCommand, and set shared atomic flags that one
 * daemon worker thread polls. The worker fetches the manifest and checks each file by size, adding
 * CRC32 when verification is forced. It then checks free disk space and downloads missing files
 * into .part files, using HTTP Range resume, retries and CDN/VDS alternation, before renaming them
 * into place. Progress goes out as DownloadProgressState snapshots to listeners and one ongoing
 * notification, while wake/Wi-Fi locks and a foreground service are held until the worker and the
 * APK flag are both idle.
 */
package ru.alvonex.launcher.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.StatFs
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.CRC32
import ru.alvonex.launcher.bridge.GameLauncherBridge
import ru.alvonex.launcher.model.CacheFileEntry
import ru.alvonex.launcher.model.DownloadPhase
import ru.alvonex.launcher.model.DownloadProgressState
import ru.alvonex.launcher.network.ApiClient

import ru.alvonex.launcher.prefs.LauncherPreferences

/**
 * Фоновый сервис загрузки и проверки кэша игры.
 */
class DownloadService : Service() {

    /**
     * All state lives here rather than on a service instance, so callers can drive downloads
     * through dispatchCommand without holding a service, and the worker thread reads these fields
     * directly.
     */
    companion object {
        /**
         * Action strings matched by dispatchCommand; any other action, or a null intent, only
         * performs the channel and network-callback setup.
         */
        const val ACTION_START_DOWNLOAD = "ru.alvonex.launcher.action.START_DOWNLOAD"
        const val ACTION_PAUSE = "ru.alvonex.launcher.action.PAUSE"
        const val ACTION_RESUME = "ru.alvonex.launcher.action.RESUME"
        const val ACTION_CANCEL = "ru.alvonex.launcher.action.CANCEL"
        const val ACTION_VERIFY_INTEGRITY = "ru.alvonex.launcher.action.VERIFY_INTEGRITY"

        /**
         * Extras are read only for START_DOWNLOAD and VERIFY_INTEGRITY; a missing URL extra keeps
         * the previously stored URL, while a missing version code resets it to 250.
         */
        const val EXTRA_MANIFEST_URL = "extra_manifest_url"
        const val EXTRA_CDN_BASE_URL = "extra_cdn_base_url"
        const val EXTRA_GAME_VERSION_CODE = "extra_game_version_code"

        /**
         * One channel and one notification id are shared by the keep-alive notify, progress
         * updates and startForeground, so each post replaces the same notification.
         */
        private const val CHANNEL_ID = "grom_download_channel"
        private const val NOTIFICATION_ID = 1001

        /**
         * Written only through updateState; addListener hands this snapshot to each new listener
         * straight away.
         */
        @Volatile
        var currentState = DownloadProgressState()
            private set

        /**
         * Copy-on-write lets updateState iterate on the worker thread while listeners are added or
         * removed from other threads without a ConcurrentModificationException.
         */
        private val listeners = CopyOnWriteArrayList<(DownloadProgressState) -> Unit>()

        @Volatile
        private var workerThread: Thread? = null

        /**
         * True from startOrResumeWork until the pipeline finishes, fails or is cancelled; it gates
         * PAUSE, turns a repeated start into an unpause, and blocks
         * releaseForegroundKeepAliveIfIdle.
         */
        private val isRunning = AtomicBoolean(false)
        /**
         * Set only by setApkDownloadActive; it keeps the locks and notification alive even when no
         * cache worker is running.
         */
        private val isApkUpdating = AtomicBoolean(false)
        /**
         * Polled by the worker both in its wait loop and inside the byte-copy loop, so a pause
         * takes effect within one 64 KB buffer.
         */
        private val isPaused = AtomicBoolean(false)

        // У каждого воркера свой флаг отмены: новый старт не снимает отмену с прежнего воркера
        @Volatile
        private var isCancelled = AtomicBoolean(false)

        /**
         * Set by the worker when an attempt fails with no usable network; cleared by RESUME or by
         * the network callback, either of which releases the worker's wait loop.
         */
        private val waitingForNetwork = AtomicBoolean(false)

        /**
         * Remembered between commands so that a RESUME with no running worker restarts the
         * pipeline against the last requested manifest and CDN base.
         */
        @Volatile
        private var lastManifestUrl: String = ApiClient.vdsHash()

        @Volatile
        private var lastCdnBaseUrl: String = ApiClient.cdnBase()

        /**
         * Stored into preferences as the installed version only when a run completes.
         */
        @Volatile
        private var targetGameVersionCode: Int = 250

        /**
         * Set on each start command and read by isCacheFileValidOrPatched during the check phase;
         * true makes every size-matching file also pass a full CRC32 pass.
         */
        @Volatile
        private var forceFullCrcCheck: Boolean = false

        /**
         * Unlike updateState, this call does not catch exceptions, so a listener that throws on
         * its first snapshot fails the caller.
         */
        fun addListener(listener: (DownloadProgressState) -> Unit) {
            listeners.add(listener)
            listener(currentState)
        }

        /**
         * Removal matches by equality, so the caller must pass the same lambda instance it
         * registered.
         */
        fun removeListener(listener: (DownloadProgressState) -> Unit) {
            listeners.remove(listener)
        }

        /**
         * Set before registration is attempted, so the callback is requested at most once per
         * process, and a failed registration is not retried.
         */
        @Volatile
        private var networkCallbackRegistered = false

        /**
         * Both setup calls run on every command and are cheap to repeat: the channel is recreated
         * idempotently and the callback guard returns early.
         */
        fun dispatchCommand(context: Context, intent: Intent?) {
            // Throws if the context has no application context; setApkDownloadActive and
            // startForegroundCompat fall back to the given context instead.
            val appCtx = context.applicationContext!!
            createNotificationChannel(appCtx)
            registerNetworkAutoResume(appCtx) // Автовозобновление при появлении сети

            when (intent?.action) {
                // Ignored when no worker is running; the phase switches to PAUSED immediately,
                // while the worker stops at its next buffer boundary.
                ACTION_PAUSE -> {
                    if (!isRunning.get()) return
                    isPaused.set(true)
                    updateState(currentState.copy(phase = DownloadPhase.PAUSED))
                    updateNotification(appCtx, "Загрузка на паузе", currentState)
                }

                // Clears both wait flags; a live worker simply leaves its wait loop, while with no
                // worker (after cancel, error or completion) a full new run starts, re-fetching
                // and re-checking everything.
                ACTION_RESUME -> {
                    isPaused.set(false)
                    waitingForNetwork.set(false)
                    if (!isRunning.get()) {
                        startOrResumeWork(appCtx)
                    }
                }

                ACTION_START_DOWNLOAD,
                ACTION_VERIFY_INTEGRITY -> { // ACTION_VERIFY_INTEGRITY использует ту же логику загрузки,
                    // но включает полную проверку CRC32 уже скачанных файлов
                    forceFullCrcCheck = intent.action == ACTION_VERIFY_INTEGRITY

                    intent.getStringExtra(EXTRA_MANIFEST_URL)?.let { lastManifestUrl = it }
                    intent.getStringExtra(EXTRA_CDN_BASE_URL)?.let { lastCdnBaseUrl = it }
                    // Unlike the URLs, the version is reset to 250 whenever the extra is absent.
                    targetGameVersionCode = intent.getIntExtra(EXTRA_GAME_VERSION_CODE, 250)

                    // If a worker is already running, this only unpauses it; the URLs just stored
                    // are used on a later run, because the worker reads them once when fetching
                    // the manifest.
                    startOrResumeWork(appCtx)
                }

                // The worker returns silently when it sees the flag, without posting any state, so
                // IDLE is published here; isRunning is cleared first because
                // releaseForegroundKeepAliveIfIdle returns early while it is true.
                ACTION_CANCEL -> {
                    isCancelled.set(true)
                    isPaused.set(false)
                    isRunning.set(false)
                    updateState(DownloadProgressState(phase = DownloadPhase.IDLE))
                    releaseForegroundKeepAliveIfIdle(appCtx)
                }
            }
        }

        /**
         * Активирует Foreground-режим отображения уведомлений только на время загрузки APK-обновления,
         * не запуская полноценный фоновый воркер кэша.
         */
        fun setApkDownloadActive(
            ctx: Context,
            active: Boolean,
            statusText: String = "Загрузка обновления лаунчера…",
            progress: Int = 0
        ) {
            // The flag is set before ensure/release so that release sees the new value; turning it
            // off while the cache worker runs leaves the locks held by that worker.
            val appCtx = ctx.applicationContext ?: ctx
            createNotificationChannel(appCtx)
            isApkUpdating.set(active)
            if (active) {
                ensureForegroundKeepAlive(appCtx, statusText, progress)
            } else {
                releaseForegroundKeepAliveIfIdle(appCtx)
            }
        }

        /**
         * Shared by the worker and APK updates; created non-reference-counted, so one release
         * always frees it no matter how often acquire was called.
         */
        @Volatile
        private var wakeLock: PowerManager.WakeLock? = null

        @Volatile
        private var wifiLock: WifiManager.WifiLock? = null

        /**
         * Cached so that startForegroundCompat, invoked from the service side, shows the same text
         * and progress that the keep-alive notification last posted.
         */
        @Volatile
        internal var latestForegroundText: String = "Загрузка файлов GROM RUSSIA…"

        @Volatile
        internal var latestForegroundProgress: Int = 0

        /**
         * Удерживает WakeLock + WifiLock на время активных загрузок.
         *
         * WakeLock ограничен таймаутом, чтобы не держать его вечно при краше.
         */
        internal fun acquireKeepAliveLocks(appCtx: Context) {
            try {
                // An existing held lock is reused; after the timeout expires isHeld turns false
                // and the next call creates a fresh lock.
                if (wakeLock?.isHeld != true) {
                    val pm = appCtx.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    wakeLock = pm?.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "AlvoNex::DownloadWakeLock"
                    )?.apply {
                        setReferenceCounted(false)
                        // 4 × 60 × 60 × 1000 = 14,400,000 ms; the lock drops itself after that
                        // even if release is never reached.
                        acquire(4 * 60 * 60 * 1000L) // до 4 часов
                    }
                }
            } catch (_: Throwable) {
                // silent
            }

            try {
                // This return only skips the Wi-Fi part; the wake lock has already been handled
                // above.
                if (wifiLock?.isHeld == true) return

                val wm = appCtx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                // API 29+ gets the low-latency mode; older devices use the deprecated
                // high-performance mode.
                val mode = if (Build.VERSION.SDK_INT >= 29) {
                    WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                } else {
                    @Suppress("DEPRECATION")
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF
                }
                wifiLock = wm?.createWifiLock(mode, "AlvoNex::DownloadWifiLock")?.apply {
                    setReferenceCounted(false)
                    acquire()
                }
            } catch (_: Throwable) {
                // silent
            }
        }

        /**
         * Order matters: the text is cached before the service start, and the notification is
         * posted directly so it and the locks still stand if startForegroundService throws, which
         * is swallowed below.
         */
        private fun ensureForegroundKeepAlive(appCtx: Context, contentText: String, progress: Int) {
            latestForegroundText = contentText
            latestForegroundProgress = progress

            acquireKeepAliveLocks(appCtx)

            // Поднимаем/обновляем уведомление напрямую.
            try {
                val nm = appCtx.getSystemService(NotificationManager::class.java)
                nm?.notify(NOTIFICATION_ID, buildNotification(appCtx, contentText, progress))
            } catch (_: Throwable) {
                // silent
            }

            // Дополнительно запускаем foreground-сервис.
            try {
                // Each keep-alive call requests a start of DownloadService0000000 through an
                // action-less intent.
                val svcIntent = Intent(appCtx, DownloadService0000000::class.java)
                ContextCompat.startForegroundService(appCtx, svcIntent)
            } catch (_: Throwable) {
                // silent
            }
        }

        /**
         * A no-op while the worker or the APK flag is active; otherwise it drops both locks, stops
         * that service and removes the notification.
         */
        private fun releaseForegroundKeepAliveIfIdle(appCtx: Context) {
            if (isRunning.get() || isApkUpdating.get()) return

            try {
                if (wakeLock?.isHeld == true) wakeLock?.release()
            } catch (_: Throwable) {
                // silent
            }
            // Nulled even if release threw, so the next acquire builds a new lock instead of
            // reusing a broken one.
            wakeLock = null

            try {
                if (wifiLock?.isHeld == true) wifiLock?.release()
            } catch (_: Throwable) {
                // silent
            }
            wifiLock = null

            try {
                val svcIntent = Intent(appCtx, DownloadService0000000::class.java)
                appCtx.stopService(svcIntent)
            } catch (_: Throwable) {
                // silent
            }

            cancelNotification(appCtx)
        }

        private fun startOrResumeWork(appCtx: Context) {
            // With a worker already running, a start or resume just lifts the pause.
            if (isRunning.get()) {
                isPaused.set(false)
                return
            }

            // A new token is created rather than resetting the old one; the worker captures this
            // instance just below.
            isCancelled = AtomicBoolean(false)
            isPaused.set(false)
            isRunning.set(true)

            // Поднимаем foreground до старта воркера.
            ensureForegroundKeepAlive(
                appCtx,
                contentText = "Загрузка файлов игры…",
                progress = 0
            )

            // Captured into a local so the lambda keeps this run's token even after a later start
            // replaces the field.
            val cancelled = isCancelled
            val worker = Thread {
                runDownloadPipeline(appCtx, cancelled)
            }
            worker.name = "GromCacheDownloader"
            // As a daemon thread it does not keep the process alive on its own; the foreground
            // service and locks do that.
            worker.isDaemon = true
            worker.start()

            workerThread = worker
        }

        /**
         * Listeners run synchronously on the caller's thread, usually the worker; a throwing
         * listener is skipped so it cannot abort the pipeline.
         */
        private fun updateState(newState: DownloadProgressState) {
            currentState = newState
            listeners.forEach { listener ->
                try {
                    listener(newState)
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Основная логика загрузки с проверкой объемов, возобновлением недокачанных файлов
         * и защитой от переполнения диска пользователя.
         */
        private fun runDownloadPipeline(appCtx: Context, isCancelled: AtomicBoolean) {
            val prefs = LauncherPreferences(appCtx)
            // Приоритетно сохраняем в External Files Dir
            val rootDir = appCtx.getExternalFilesDir(null) ?: appCtx.filesDir

            try {
                updateState(
                    DownloadProgressState(
                        phase = DownloadPhase.CHECKING_HASHES,
                        statusText = "Получение манифеста hash.json…"
                    )
                )

                // Any failure here, such as a network or parse error, reaches the outer catch and
                // becomes errorCode downloadError.
                val manifestFiles = ApiClient.fetchManifestFiles(lastManifestUrl, lastCdnBaseUrl, prefs)

                // Общий объём файлов по манифесту
                var totalRequiredBytes = manifestFiles.sumOf { it.size }
                // Kept positive for consumers that divide by it; an empty manifest therefore
                // completes showing 1 of 1 byte.
                if (totalRequiredBytes <= 0L) totalRequiredBytes = 1L

                // Файлы, которые требуют загрузки (не прошли проверку)
                val filesToDownload = mutableListOf<CacheFileEntry>()
                var alreadyValidBytes = 0L
                var checkedBytesSoFar = 0L

                updateState(
                    DownloadProgressState(
                        phase = DownloadPhase.CHECKING_HASHES,
                        statusText = "Проверка файлов игры…",
                        totalBytes = totalRequiredBytes,
                        downloadedBytes = 0L,
                        totalFiles = manifestFiles.size
                    )
                )

                // The progress bar tracks bytes checked, not bytes valid. Because forEachIndexed
                // is inline, the return below exits runDownloadPipeline itself, leaving state
                // handling to the cancel command.
                manifestFiles.forEachIndexed { index, entry ->
                    if (isCancelled.get()) return

                    val targetFile = resolveTargetFile(rootDir, entry)
                    if (isCacheFileValidOrPatched(targetFile, entry.size, entry.hash)) {
                        alreadyValidBytes += entry.size
                    } else {
                        filesToDownload.add(entry)
                    }
                    // Counted for both outcomes so the check bar reaches the manifest total.
                    checkedBytesSoFar += entry.size

                    updateState(
                        DownloadProgressState(
                            phase = DownloadPhase.CHECKING_HASHES,
                            statusText = "Проверка файлов игры…",
                            totalBytes = totalRequiredBytes,
                            downloadedBytes = checkedBytesSoFar,
                            totalFiles = manifestFiles.size,
                            processedFiles = index + 1
                        )
                    )
                }

                // Если всё прошло проверку — завершаем загрузку
                if (filesToDownload.isEmpty()) {
                    // The all-valid path mirrors the final completion block; isRunning is cleared
                    // before release so that the locks and notification are actually dropped.
                    GameLauncherBridge.installAdminSkins(appCtx, rootDir.absolutePath)
                    prefs.isCacheVerified = true
                    prefs.installedGameVersionCode = targetGameVersionCode
                    updateState(
                        DownloadProgressState(
                            phase = DownloadPhase.COMPLETED,
                            statusText = "Все файлы проверены (${manifestFiles.size} шт.)",
                            totalBytes = totalRequiredBytes,
                            downloadedBytes = totalRequiredBytes,
                            totalFiles = manifestFiles.size,
                            processedFiles = manifestFiles.size
                        )
                    )
                    ApiClient.sendTelemetry(prefs, "download_complete")
                    isRunning.set(false)
                    releaseForegroundKeepAliveIfIdle(appCtx)
                    return
                }

                // Проверка свободного места на диске устройства
                val actualMissingBytes = (totalRequiredBytes - alreadyValidBytes).coerceAtLeast(1L)
                val availableDisk = getAvailableDiskBytes(rootDir)
                val safetyMargin = 64L * 1024L * 1024L // 64 МБ запаса

                // Места не хватает — сообщаем об ошибке
                if (availableDisk in 1L until (actualMissingBytes + safetyMargin)) {
                    // Reported directly rather than thrown, so the outer catch's notEnoughSpace
                    // branch is not used for this case.
                    updateState(
                        DownloadProgressState(
                            phase = DownloadPhase.ERROR,
                            errorCode = "notEnoughSpace",
                            errorMessage = "Недостаточно памяти на устройстве для загрузки файлов."
                        )
                    )
                    isRunning.set(false)
                    releaseForegroundKeepAliveIfIdle(appCtx)
                    return
                }

                // Загрузка недостающих файлов с продолжением с точки паузы (.part)
                // Сколько байт осталось скачать в этой сессии с учётом уже скачанных .part-файлов:
                var sessionRemainingBytes = 0L
                // Example: a 10 MB entry with a 4 MB .part adds 6 MB. A .part at or above the
                // entry size counts as 0 here because the download loop deletes it.
                filesToDownload.forEach { e ->
                    val tf = resolveTargetFile(rootDir, e)
                    val pf = File(tf.parentFile, tf.name + ".part")
                    val pSize = if (pf.exists() && pf.length() < e.size) pf.length() else 0L
                    sessionRemainingBytes += (e.size - pSize).coerceAtLeast(0L)
                }

                // The session bar covers only what is still missing, not the whole manifest; it is
                // floored at 1 to stay positive.
                val sessionTotalBytes = sessionRemainingBytes.coerceAtLeast(1L)
                var sessionDownloadedBytes = 0L

                updateState(
                    DownloadProgressState(
                        phase = DownloadPhase.DOWNLOADING,
                        statusText = "Загрузка игровых данных…",
                        totalBytes = sessionTotalBytes,
                        downloadedBytes = 0L,
                        totalFiles = filesToDownload.size
                    )
                )

                // The speed window and UI throttle carry across files, so speed stays continuous
                // between files.
                var speedBytesPerSec = 0L
                var windowStartMs = System.currentTimeMillis()
                var windowBytes = 0L
                var lastUiUpdateMs = 0L

                filesToDownload.forEachIndexed { index, entry ->
                    if (isCancelled.get()) return

                    val targetFile = resolveTargetFile(rootDir, entry)
                    targetFile.parentFile?.mkdirs()

                    val partFile = File(targetFile.parentFile, targetFile.name + ".part")

                    // Если .part файл не меньше заявленного в манифесте — удаляем его (докачивать нечего)
                    val existingPartSize = if (partFile.exists()) partFile.length() else 0L
                    // A .part as large as the expected size can only be complete-but-rejected or
                    // oversized, so the file restarts from byte 0.
                    if (existingPartSize >= entry.size) {
                        partFile.delete()
                    }

                    var fileDownloaded = false
                    // Counts failures while a network is present plus corrupt results; failures
                    // with no network only set the wait flag and do not count.
                    var attempts = 0

                    // Максимум попыток загрузки одного файла
                    val maxAttempts = 30

                    while (!fileDownloaded) {
                        if (isCancelled.get()) break
                        // Polls every 350 ms; RESUME or the network callback clearing the flags
                        // releases it, and cancellation also ends it.
                        while ((isPaused.get() || waitingForNetwork.get()) && !isCancelled.get()) {
                            Thread.sleep(350)
                        }
                        if (isCancelled.get()) return

                        // Bytes written in this attempt alone; subtracted from session progress if
                        // the result proves corrupt.
                        var fileWriteSessionBytes = 0L

                        try {
                            // Re-read on every attempt so that a paused or failed attempt resumes
                            // from whatever was already written.
                            val currentPartSize = if (partFile.exists()) partFile.length() else 0L

                            // На нечётных попытках качаем файл с VDS вместо CDN
                            val downloadUrl = if (attempts % 2 == 1 && entry.url.contains(ApiClient.cdnHost())) {
                                entry.url.replace(ApiClient.cdnBase(), ApiClient.vdsHttp())
                            } else {
                                entry.url
                            }

                            val conn = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
                                requestMethod = "GET"
                                connectTimeout = 10_000
                                // A stalled stream throws a timeout after 18 s of silence, which
                                // lands in the catch below as an ordinary failure.
                                readTimeout = 18_000
                                setRequestProperty("X-Grom-Client", "GromLauncher-Android")
                                if (currentPartSize > 0L) {
                                    // Open-ended range from the current .part length, e.g.
                                    // "bytes=4194304-" after 4 MB.
                                    setRequestProperty("Range", "bytes=$currentPartSize-")
                                }
                            }

                            val code = conn.responseCode
                            // Appending happens only on a 206 reply with an existing part. If the
                            // server answers 200 to a Range request, it sends the whole body, so
                            // the part is reopened without append and rewritten from byte 0.
                            val isResume = code == HttpURLConnection.HTTP_PARTIAL && currentPartSize > 0L

                            // Non-2xx responses are thrown into the inner catch and retried like
                            // any other failure.
                            if (code !in 200..299) {
                                conn.disconnect()
                                throw IllegalStateException("HTTP $code при скачивании ${entry.name}")
                            }

                            BufferedInputStream(conn.inputStream, 65_536).use { input ->
                                FileOutputStream(partFile, isResume).use { output ->
                                    val buffer = ByteArray(65_536)
                                    var rawRead: Int

                                    while (input.read(buffer).also { rawRead = it } != -1) {
                                        // This return exits the whole pipeline; the enclosing use
                                        // blocks still close both streams on the way out.
                                        if (isCancelled.get()) {
                                            conn.disconnect()
                                            return
                                        }
                                        // Breaking keeps the bytes already written; the stream is
                                        // flushed and closed, and the pause check after the loop
                                        // sends control back to the wait loop.
                                        if (isPaused.get()) break

                                        output.write(buffer, 0, rawRead)
                                        fileWriteSessionBytes += rawRead.toLong()
                                        sessionDownloadedBytes += rawRead.toLong()

                                        windowBytes += rawRead.toLong()
                                        val nowMs = System.currentTimeMillis()
                                        val dtMs = nowMs - windowStartMs
                                        // Example: 3,000,000 bytes over 600 ms gives 3,000,000 ×
                                        // 1000 / 600 = 5,000,000 B/s, after which the window
                                        // restarts.
                                        if (dtMs >= 600L) {
                                            speedBytesPerSec = (windowBytes * 1000L) / dtMs
                                            windowBytes = 0L
                                            windowStartMs = nowMs
                                        }

                                        // At most four state and notification updates per second,
                                        // whatever the read rate.
                                        if (nowMs - lastUiUpdateMs >= 250L) {
                                            lastUiUpdateMs = nowMs
                                            val remaining = (sessionTotalBytes - sessionDownloadedBytes).coerceAtLeast(0L)
                                            // Example: 50,000,000 bytes remaining at 5,000,000 B/s
                                            // gives 10 s; it reports 0 until the first speed
                                            // sample exists.
                                            val etaSec = if (speedBytesPerSec > 0L) remaining / speedBytesPerSec else 0L

                                            val state = DownloadProgressState(
                                                phase = DownloadPhase.DOWNLOADING,
                                                statusText = "Загрузка игровых данных…",
                                                totalBytes = sessionTotalBytes,
                                                downloadedBytes = sessionDownloadedBytes.coerceAtMost(sessionTotalBytes),
                                                speedBytesPerSec = speedBytesPerSec,
                                                etaSeconds = etaSec,
                                                totalFiles = filesToDownload.size,
                                                processedFiles = index
                                            )
                                            updateState(state)
                                            updateNotification(appCtx, "Загрузка файлов игры", state)
                                        }
                                    }
                                    output.flush()
                                }
                            }
                            conn.disconnect()

                            if (isPaused.get()) {
                                // A pause does not count as an attempt; the next pass waits, then
                                // resumes with a Range request from the kept .part.
                                continue // Переходим в режим ожидания у верхней границы цикла
                            }

                            // Проверяем размер и CRC32 скачанного файла:
                            val partSizeReal = partFile.length()
                            // Accepted only on an exact size match plus CRC; a blank manifest hash
                            // makes verifyFileCrc32 return true, so size alone decides.
                            if (partSizeReal == entry.size && verifyFileCrc32(partFile, entry.hash)) {
                                // Файл цел — заменяем целевой файл
                                if (targetFile.exists()) targetFile.delete()
                                partFile.renameTo(targetFile)
                                fileDownloaded = true
                            } else {
                                // Битые данные. Сбрасываем счетчик прогресса на величину, скачанную в этой попытке:
                                sessionDownloadedBytes = (sessionDownloadedBytes - fileWriteSessionBytes).coerceAtLeast(0L)
                                partFile.delete()
                                attempts++
                                if (attempts >= maxAttempts) {
                                    // This throw is inside the try, so the inner catch receives
                                    // it; with the network up it increments attempts again and
                                    // rethrows with the same corruptedFiles code.
                                    throw IllegalStateException("corruptedFiles")
                                }
                            }

                        } catch (e: Exception) {
                            // Cancellation during a failure exits silently, like the other cancel
                            // checks.
                            if (isCancelled.get()) return

                            // Если интернет пропал — переводим в режим ожидания сети
                            if (!isNetworkAvailable(appCtx)) {
                                waitingForNetwork.set(true)
                                updateState(
                                    currentState.copy(
                                        phase = DownloadPhase.PAUSED,
                                        statusText = "Ожидание подключения к сети…"
                                    )
                                )
                                updateNotification(appCtx, "Ожидание сети…", currentState)
                            } else {
                                // Counted only while a network appears available, with a 1.5 s
                                // delay between such retries.
                                attempts++
                                if (attempts >= maxAttempts) {
                                    // Keeps the corruptedFiles code when the last failure was a
                                    // CRC rejection; everything else becomes downloadError.
                                    throw IllegalStateException(
                                        if (e.message == "corruptedFiles") "corruptedFiles" else "downloadError"
                                    )
                                }
                                Thread.sleep(1_500) // Пауза перед повторной попыткой дозагрузки файла
                            }
                        }
                    }
                }

                // The final state reports the whole manifest total rather than the session total,
                // so the bar ends full.
                val finalState = DownloadProgressState(
                    phase = DownloadPhase.COMPLETED,
                    statusText = "Кэш игры готов к запуску!",
                    totalBytes = totalRequiredBytes,
                    downloadedBytes = totalRequiredBytes,
                    totalFiles = manifestFiles.size,
                    processedFiles = manifestFiles.size
                )
                // Устанавливаем админ-скины в каталог игры.
                GameLauncherBridge.installAdminSkins(appCtx, rootDir.absolutePath)

                prefs.isCacheVerified = true
                prefs.installedGameVersionCode = targetGameVersionCode
                updateState(finalState)
                ApiClient.sendTelemetry(prefs, "download_complete")
                // Cleared before release, otherwise releaseForegroundKeepAliveIfIdle would return
                // early and keep the locks.
                isRunning.set(false)
                // Снимаем foreground-режим и уведомление о прогрессе.
                releaseForegroundKeepAliveIfIdle(appCtx)

            } catch (e: Exception) {
                // Also receives the path rejection from resolveTargetFile and manifest failures,
                // both of which map to downloadError.
                val errCode = when {
                    e.message == "corruptedFiles" -> "corruptedFiles"
                    e.message == "notEnoughSpace" -> "notEnoughSpace"
                    else -> "downloadError"
                }

                // copy keeps the last progress figures alongside the error fields.
                updateState(
                    currentState.copy(
                        phase = DownloadPhase.ERROR,
                        errorCode = errCode,
                        errorMessage = e.localizedMessage ?: "Ошибка загрузки файлов"
                    )
                )
                isRunning.set(false)
                releaseForegroundKeepAliveIfIdle(appCtx)
            }
        }

        /**
         * Путь к файлу кэша: rootDir/path/name, либо rootDir/name, если path пуст.
         */
        private fun resolveTargetFile(rootDir: File, entry: CacheFileEntry): File {
            val file = if (entry.path.isNotBlank()) {
                File(File(rootDir, entry.path), entry.name)
            } else {
                File(rootDir, entry.name)
            }
            // Canonical paths resolve ".." and symlinks; the result must lie strictly below the
            // root, so a path like "../x" throws, and so does an entry that resolves to the root
            // itself, because a separator is appended.
            val rootPath = rootDir.canonicalPath
            val targetPath = file.canonicalPath
            if (!targetPath.startsWith(rootPath + File.separator)) {
                throw IllegalStateException("Недопустимый путь файла: ${entry.name}")
            }
            return file
        }

        /**
         * Файлы .bpc и .tmb, которые длиннее ожидаемого, считаются валидными,
         * если в их конце есть метка GROM2026_V<n>:<size>:.
         */
        private fun isCacheFileValidOrPatched(file: File, expectedSize: Long, expectedDecimalHash: String): Boolean {
            if (!file.exists()) return false

            val fileSize = file.length()
            // Only these two extensions get the tail check; other oversized files fail the size
            // comparison below.
            val isPatchable = file.name.endsWith(".bpc") || file.name.endsWith(".tmb")

            // Проверка метки GROM2026_V в конце файла
            if (isPatchable && fileSize > expectedSize) {
                try {
                    RandomAccessFile(file, "r").use { raf ->
                        // Читаем до 128 байт с конца файла
                        val readSize = minOf(128L, fileSize).toInt()
                        val buffer = ByteArray(readSize)
                        raf.seek(fileSize - readSize)
                        raf.readFully(buffer)

                        // Invalid UTF-8 bytes are replaced during decoding, while the ASCII marker
                        // text stays matchable.
                        val tail = String(buffer, Charsets.UTF_8)

                        // Example: with expectedSize 52000, a tail containing "GROM2026_V3:52000:"
                        // is accepted immediately, skipping CRC even when forceFullCrcCheck is
                        // set.
                        if (Regex("GROM2026_V\\d+:$expectedSize:").containsMatchIn(tail)) {
                            return true
                        }
                    }
                } catch (_: Exception) {
                    // silent
                }
            }

            // Outside verification runs, a size match alone marks the file valid.
            if (fileSize != expectedSize) return false
            return if (forceFullCrcCheck) verifyFileCrc32(file, expectedDecimalHash) else true
        }

        /**
         * The manifest hash is compared as the unsigned CRC32 in decimal. A blank hash always
         * passes, and a read error counts as a mismatch.
         */
        private fun verifyFileCrc32(file: File, expectedDecimalHash: String): Boolean {
            if (expectedDecimalHash.isBlank()) return true
            return try {
                val crc = CRC32()
                BufferedInputStream(FileInputStream(file), 65_536).use { input ->
                    val buffer = ByteArray(65_536)
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        crc.update(buffer, 0, read)
                    }
                }
                // Example: a CRC of 0xCBF43926 must appear in the manifest as "3421780262";
                // surrounding whitespace in the manifest value is ignored.
                crc.value.toString() == expectedDecimalHash.trim()
            } catch (_: Exception) {
                false
            }
        }

        private fun getAvailableDiskBytes(dir: File): Long {
            return try {
                // The directory is created first so StatFs has a real path on a first run.
                if (!dir.exists()) dir.mkdirs()
                val stats = StatFs(dir.absolutePath)
                stats.availableBytes
            } catch (_: Exception) {
                // Long.MAX_VALUE lies outside the range tested by the space check, so the download
                // proceeds.
                Long.MAX_VALUE // Отключаем проверку диска при ошибке StatFs
            }
        }

        /**
         * Requires only an active network with the INTERNET capability, not a validated
         * connection; any missing piece returns false and sends the worker into network wait.
         */
        private fun isNetworkAvailable(ctx: Context): Boolean {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        private fun registerNetworkAutoResume(ctx: Context) {
            if (networkCallbackRegistered) return
            networkCallbackRegistered = true

            try {
                val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val request = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()

                cm?.registerNetworkCallback(
                    request,
                    object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            // getAndSet ensures that only the first onAvailable after a loss
                            // clears the flag and posts DOWNLOADING; the worker's 350 ms poll then
                            // continues the file.
                            if (waitingForNetwork.getAndSet(false)) {
                                // Сеть вернулась — возобновляем скачивание
                                updateState(currentState.copy(phase = DownloadPhase.DOWNLOADING))
                            }
                        }
                    }
                )
            } catch (_: Exception) {
                // silent
            }
        }

        private fun createNotificationChannel(ctx: Context) {
            // Channels exist only from Android O; recreating one with the same id updates it
            // instead of duplicating it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Загрузка файлов GROM RUSSIA",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Прогресс скачивания и обновления кэша игры"
                }
                val nm = ctx.getSystemService(NotificationManager::class.java)
                nm?.createNotificationChannel(channel)
            }
        }

        private fun updateNotification(ctx: Context, titleText: String, state: DownloadProgressState) {
            try {
                // Example: 52,428,800 of 104,857,600 bytes gives 50%, shown as "50 / 100 МБ".
                val pct = if (state.totalBytes > 0) {
                    ((state.downloadedBytes * 100L) / state.totalBytes).toInt().coerceIn(0, 100)
                } else 0
                // Integer division truncates, so 1.9 MB shows as 1.
                val downMB = state.downloadedBytes / (1024 * 1024)
                val totMB = state.totalBytes / (1024 * 1024)
                // String.format uses the default locale, so the decimal separator may be a comma.
                val speedMB = String.format("%.1f", state.speedBytesPerSec / (1024.0 * 1024.0))

                val sText = "$pct% • $downMB / $totMB МБ • $speedMB МБ/с"
                val nm = ctx.getSystemService(NotificationManager::class.java)
                nm?.notify(NOTIFICATION_ID, buildNotification(ctx, "$titleText ($sText)", pct))
            } catch (_: Exception) {
                // silent
            }
        }

        private fun cancelNotification(ctx: Context) {
            try {
                val nm = ctx.getSystemService(NotificationManager::class.java)
                nm?.cancel(NOTIFICATION_ID)
            } catch (_: Exception) {
                // silent
            }
        }

        internal fun buildNotification(ctx: Context, contentText: String, progress: Int): Notification {
            // SINGLE_TOP reuses a launcher activity that is already on top; without a launch
            // intent, an empty intent still yields a valid PendingIntent.
            val launchIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            } ?: Intent()

            val pendingOpen = PendingIntent.getActivity(
                ctx,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Falls back to a system download icon when the app has no icon resource.
            val smallIconRes = if (ctx.applicationInfo.icon != 0) ctx.applicationInfo.icon else android.R.drawable.stat_sys_download

            return NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle("GROM RUSSIA")
                .setContentText(contentText)
                .setSmallIcon(smallIconRes)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress.coerceIn(0, 100), progress <= 0)
                .setContentIntent(pendingOpen)
                .build()
        }

        /**
         * Компат-версия старта foreground для Android 10+ и старых версий.
         */
        internal fun startForegroundCompat(service: Service) {
            // Meant to be called from the service side with the cached keep-alive text. On Q and
            // later it passes the data-sync type, retries once without a type if that throws, and
            // swallows a second failure.
            val appCtx = service.applicationContext ?: service
            createNotificationChannel(appCtx)

            val notif = buildNotification(appCtx, latestForegroundText, latestForegroundProgress)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    service.startForeground(NOTIFICATION_ID, notif, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                } else {
                    service.startForeground(NOTIFICATION_ID, notif)
                }
            } catch (_: Throwable) {
                try {
                    service.startForeground(NOTIFICATION_ID, notif)
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Binding is not supported; clients use dispatchCommand and listeners.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        dispatchCommand(applicationContext, intent)
        // START_STICKY lets the system recreate the service with a null intent, which
        // dispatchCommand treats as setup only.
        return START_STICKY
    }
}
