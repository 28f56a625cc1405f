/*
 * Shows a full-screen splash whose whole layout is built in code, reports launch telemetry,
 * fetches bootstrap data on a background thread and animates a progress bar until that data
 * arrives. The activity wraps its context for locale, hides the system bars and passes its own
 * navigation callback to the companion builder. The builder shares two local variables between the
 * fetch thread and a main-thread Runnable. The thread sets the loaded response. The Runnable ticks
 * every 28 ms, raising the shown percent and holding at 92 until the response exists. It then goes
 * to 100 and calls onReady once after a short pause.
 */
package ru.alvonex.launcher.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.util.concurrent.atomic.AtomicReference
import ru.alvonex.launcher.model.BootstrapResponse
import ru.alvonex.launcher.network.ApiClient
import ru.alvonex.launcher.prefs.LauncherPreferences
import ru.alvonex.launcher.util.GromAssets
import ru.alvonex.launcher.util.LocaleHelper
import ru.alvonex.launcher.util.NotificationHelper

class SplashActivity : AppCompatActivity() {

    /**
     * The base context is wrapped before super receives it, so this activity's resources and
     * strings resolve through the locale that LocaleHelper supplies.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the content view is set, so the window flags are in place from the first
        // frame.
        enableImmersiveFullscreen()
        val prefs = LauncherPreferences(this)
        // The callback opens MainActivity with a fade and finishes the splash, so Back does not
        // return to it.
        val view = buildSplashView(this, prefs) { bootstrap ->
            // Переход на главную
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        }
        setContentView(view)
    }

    /**
     * Hidden bars can reappear while the window lacks focus, so the same setup is applied again
     * whenever focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Повторно включаем полноэкранный режим при возврате фокуса
        if (hasFocus) enableImmersiveFullscreen()
    }

    /**
     * Applies both the WindowInsetsControllerCompat path and the deprecated flag path, so newer
     * and older Android versions both end up fullscreen with the screen kept on. Any exception is
     * swallowed, so a failed window tweak never stops the splash from showing.
     */
    private fun enableImmersiveFullscreen() {
        try {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val lp = window.attributes
                // From Android P the window may extend into the display cutout on short edges, so
                // the background image also fills that area.
                lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = lp
            }
            // Lets content draw under the system bar areas instead of being inset from them.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // With this behavior a swipe from the edge shows the bars for a moment, and they hide
            // again on their own.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Устаревшие флаги systemUiVisibility для старых версий Android
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        } catch (_: Throwable) {
            // Ошибки настройки окна игнорируются.
        }
    }

    companion object {
        /**
         * Собирает splash-view, отправляет телеметрию, загружает bootstrap в фоне
         * и вызывает onReady(bootstrap), когда анимация прогресса дошла до 100%.
         */
        fun buildSplashView(
            activity: Activity,
            prefs: LauncherPreferences,
            onReady: (BootstrapResponse) -> Unit
        ): FrameLayout {
            val density = activity.resources.displayMetrics.density
            // Converts dp to pixels by truncation. For example, with density 2.75, dp(7) is 19.25
            // and becomes 19 px.
            fun dp(v: Int) = (v * density).toInt()

            val root = FrameLayout(activity).apply {
                setBackgroundColor(Color.parseColor("#08080C"))
                // A clickable, focusable root takes touches and focus, so they do not fall through
                // the splash.
                isClickable = true
                isFocusable = true
            }
            // Background loading image
            val bgImg = ImageView(activity).also { GromAssets.setImage(activity, it, "bg_launcher_loading.jpg") }
            bgImg.scaleType = ImageView.ScaleType.CENTER_CROP
            root.addView(bgImg, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            ))

            // dark vignette overlay so text stays readable over the bright image
            val overlay = FrameLayout(activity).apply {
                // The gradient darkens toward the bottom, where the content column places its
                // text.
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(Color.parseColor("#33000000"), Color.parseColor("#11000000"), Color.parseColor("#CC060609"))
                )
            }
            root.addView(overlay, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            ))

            val contentCol = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // Bottom gravity stacks the logo, status row, bar and watermark at the lower edge,
                // inside the padding.
                gravity = Gravity.BOTTOM
                setPadding(dp(28), dp(18), dp(28), dp(18))
            }

            // Header with the GROM shield image (logo_shield.png)
            val brandRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
            }
            val shieldImg = ImageView(activity).apply {
                GromAssets.setImage(activity, this, "logo_shield.png")
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            brandRow.addView(shieldImg, LinearLayout.LayoutParams(dp(64), dp(64)).apply { rightMargin = dp(12) })
            val brandTextCol = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
            }
            val gromTitle = TextView(activity).apply {
                text = "GROM"
                setTextColor(Color.parseColor("#FF3B1F"))
                textSize = 28f
                typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
                includeFontPadding = false
                setSingleLine(true)
                setPadding(0, 0, dp(4), 0)
            }
            val russiaTitle = TextView(activity).apply {
                text = "RUSSIA"
                setTextColor(Color.WHITE)
                textSize = 28f
                typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
                includeFontPadding = false
                setSingleLine(true)
                setPadding(0, 0, dp(4), 0)
            }
            brandTextCol.addView(gromTitle, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            brandTextCol.addView(russiaTitle, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            brandRow.addView(brandTextCol, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            contentCol.addView(brandRow, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(16) })

            // Status row + percent
            val infoRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val statusLbl = TextView(activity).apply {
                text = "Инициализация лаунчера GROM RUSSIA..."
                setTextColor(Color.WHITE)
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
            }
            val percentLbl = TextView(activity).apply {
                text = "0%"
                setTextColor(Color.WHITE)
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
            }
            // Zero width with weight 1 gives the status label all the width left over after the
            // percent label, which therefore sits at the right edge.
            infoRow.addView(statusLbl, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            infoRow.addView(percentLbl)
            contentCol.addView(infoRow, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(6) })

            // Gradient red progress bar
            val animBg = GradientDrawable().apply {
                setColor(Color.parseColor("#3DFFFFFF"))
                // A radius of 99 dp is far larger than the 7 dp bar height, so both ends are fully
                // round.
                cornerRadius = dp(99).toFloat()
            }
            val progGradient = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                Color.parseColor("#D81212"), Color.parseColor("#FF4F19")
            )).apply { cornerRadius = dp(99).toFloat() }
            val progressDrawable = LayerDrawable(arrayOf<Drawable>(
                animBg,
                ClipDrawable(progGradient, Gravity.START, ClipDrawable.HORIZONTAL)
            ))
            // These ids let ProgressBar find the track and the fill layer. It sets the
            // ClipDrawable level from progress/max, so at 40 of 100 the left 40% of the gradient
            // is shown.
            progressDrawable.setId(0, android.R.id.background)
            progressDrawable.setId(1, android.R.id.progress)
            val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                progress = 0
                this.progressDrawable = progressDrawable
            }
            contentCol.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(7)))

            // Small watermark
            contentCol.addView(TextView(activity).apply {
                text = "GROM RUSSIA • Официальный клиент v1.1.7"
                setTextColor(Color.parseColor("#B8FFFFFF"))
                textSize = 9.5f
                setPadding(0, dp(4), 0, 0)
            })
            root.addView(contentCol, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            ))

            // Telemetry install (once)
            if (!prefs.isFirstInstallReported) {
                // The flag is set before the send, whatever the send's outcome, so "install" goes
                // out at most once per stored preferences. "launcher_open" is sent on every build.
                prefs.isFirstInstallReported = true
                ApiClient.sendTelemetry(prefs, "install")
            }
            ApiClient.sendTelemetry(prefs, "launcher_open")

            val uiHandler = Handler(Looper.getMainLooper())
            // bootstrapLoaded is set by the fetch thread and read by the tick Runnable, hence atomic.
            // It stays null until the response arrives, and that null is what holds
            // the bar at 92%.
            val bootstrapLoaded = AtomicReference<BootstrapResponse?>(null)
            var displayPct = 0

            // Fire the request
            Thread {
                // fetchBootstrap runs off the main thread. Its result is stored in
                // BootstrapHolder, and its notifications are handled with the application context,
                // before bootstrapLoaded is assigned, so the bar can reach 100 only after those
                // steps are done.
                val got = ApiClient.fetchBootstrap(prefs)
                BootstrapHolder.setLatest(got)
                NotificationHelper.processIncomingNotifications(activity.applicationContext, prefs, got.notifications)
                bootstrapLoaded.set(got)
            }.start()

            // View.post delays the start until the root is attached to a window, so the first tick
            // runs against a live layout.
            root.post {
                // Fake progress animation: while network request is pending, climb to 92%, then 100 after bootstrap returns
                val tick = object : Runnable {
                    override fun run() {
                        // When the activity is finishing, the Runnable returns without
                        // rescheduling, which ends the loop.
                        if (activity.isFinishing) return
                        val ready = bootstrapLoaded.get() != null
                        if (displayPct < 100) {
                            // Steps are +2 below 20 and +3 below 85, then +4 once the response is
                            // in, otherwise +1 up to 92 and 0 at 92 or above. Without a response,
                            // 0 climbs by 2 to 20 in 10 ticks, by 3 to 86 in 22 ticks and by 1 to
                            // 92 in 6 more. That is about 1.06 s at 28 ms per tick, after which
                            // the bar holds.
                            val step = when {
                                displayPct < 20 -> 2
                                displayPct < 85 -> 3
                                ready -> 4
                                displayPct >= 92 -> 0
                                else -> 1
                            }
                            val targetPct = if (ready) 100 else 92
                            // The cap keeps the value at the current target. From 98 with a
                            // response, 98+4 is cut to 100. From 91 without one, 91+1 gives 92,
                            // and the next step is 0.
                            displayPct = (displayPct + step).coerceAtMost(targetPct)
                            bar.progress = displayPct
                            percentLbl.text = "$displayPct%"
                            // Labels follow the shown percent: one text below 30, another below
                            // 65, another below 100, and the ready text only at exactly 100.
                            val statusText = when {
                                displayPct < 30 -> "Инициализация лаунчера GROM RUSSIA..."
                                displayPct < 65 -> "Подключение к серверу GROM RUSSIA..."
                                displayPct < 100 -> "Синхронизация конфигурации и серверов..."
                                else -> "Готово к запуску"
                            }
                            statusLbl.text = statusText
                        }
                        // Completion needs both 100% and a response, and 100 is reachable only
                        // with ready true. This branch posts onReady once after 180 ms and stops
                        // rescheduling. onReady is skipped if the activity is finishing by then.
                        if (displayPct >= 100 && bootstrapLoaded.get() != null) {
                            val boot = bootstrapLoaded.get()!!
                            uiHandler.postDelayed({ if (!activity.isFinishing) onReady(boot) }, 180)
                        } else {
                            // Otherwise the same Runnable is queued again, giving a tick about
                            // every 28 ms.
                            uiHandler.postDelayed(this, 28)
                        }
                    }
                }
                bar.progress = 0
                percentLbl.text = "0%"
                // The first tick waits 220 ms after attachment, so the splash shows 0% briefly
                // before the bar moves.
                uiHandler.postDelayed(tick, 220)
            }

            // The caller only sets this view as content. Navigation happens later, through
            // onReady.
            return root
        }
    }
}
