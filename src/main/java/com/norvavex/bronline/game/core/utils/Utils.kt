package com.norvavex.bronline.game.core.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log

/** Службы отчётов о сбоях здесь нет: строка уходит в журнал Android. */
fun crashlyticsLog(message: String) {
    Log.i("crashlytics", message)
}

/** Activity за контекстом или его обёртками, иначе null. */
fun Context.scanForActivity(): Activity? {
    var ctx: Context? = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
