package com.norvavex.bronline.game.common

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Полноэкранный диалог без панели навигации: показывает getContentView() и вызывает initListeners().
 */
abstract class DialogNoNavBarFullScreen(context: Context) :
    Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {

    /** Пропускает нажатие, только если с прошлого пропущенного прошло не меньше ms. */
    class TimeChecker {
        private var lastAccessMs: Long? = null

        fun ifAccess(ms: Long): Boolean {
            val now = SystemClock.elapsedRealtime()
            val last = lastAccessMs
            if (last != null && now - last < ms) return false
            lastAccessMs = now
            return true
        }
    }

    protected val timeChecker = TimeChecker()

    /** Короткая анимация нажатия кнопки. */
    protected val anim: Animation = ScaleAnimation(
        1f, 0.92f, 1f, 0.92f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        duration = 80L
        repeatCount = 1
        repeatMode = Animation.REVERSE
    }

    abstract fun getContentView(): View

    abstract fun initListeners()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentView())
        window?.let {
            WindowCompat.setDecorFitsSystemWindows(it, false)
            WindowInsetsControllerCompat(it, it.decorView).apply {
                hide(WindowInsetsCompat.Type.navigationBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        initListeners()
    }
}
