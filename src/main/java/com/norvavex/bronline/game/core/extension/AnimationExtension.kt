package com.norvavex.bronline.game.core.extension

import android.view.animation.Animation

/** Запускает action, когда анимация закончится. */
fun Animation.setActionOnAnimationEnd(action: () -> Unit) {
    setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) = action()
        override fun onAnimationRepeat(animation: Animation?) {}
    })
}
