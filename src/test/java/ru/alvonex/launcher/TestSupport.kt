package ru.alvonex.launcher

import android.os.Looper
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.alvonex.launcher.stub.LauncherServer

/** The stand-in server on a fresh copy of stubs/data, changed by [edit] before it starts. */
fun startServer(edit: (Path) -> Unit = {}): LauncherServer {
    val dir = Files.createTempDirectory("stub-data")
    File("stubs/data").copyRecursively(dir.toFile(), overwrite = true)
    edit(dir)
    return LauncherServer.start(0, dir)
}

/** The custom_api_url setting, as a user would set it. */
fun pointAppAt(url: String) {
    RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
        .putString("custom_api_url", url).commit()
}

/** Runs the main looper (and real time for background threads) until [done] holds. */
fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

fun LauncherServer.events(type: String) = telemetry().count { it.contains("\"type\":\"$type\"") }

/** Robolectric draws no frames, so a view's animation is stepped here to its end. */
fun android.view.View.finishAnimation() {
    val anim = animation ?: return
    var t = android.view.animation.AnimationUtils.currentAnimationTimeMillis()
    while (!anim.hasEnded()) anim.getTransformation(t.also { t += 1000 }, android.view.animation.Transformation())
}

/** This view and all views under it, parents before children. */
fun android.view.View.descendants(): List<android.view.View> = listOf(this) +
    if (this is android.view.ViewGroup) (0 until childCount).flatMap { getChildAt(it).descendants() } else emptyList()

/** The first TextView (or Button) under this view whose text starts with [text]. */
fun android.view.View.findText(text: String): android.widget.TextView? =
    descendants().filterIsInstance<android.widget.TextView>().firstOrNull { it.text.toString().startsWith(text) }
