/*
 * Checks the three background paths that poll for notifications: an alarm, a JobScheduler job and
 * a periodic poller. Between steps the test edits the server's bootstrap.json, adding one
 * notification each time. After a first poll that only remembers the existing items, each path
 * must post the new item as a system notification.
 */
package ru.alvonex.launcher.util

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.alvonex.launcher.pointAppAt
import ru.alvonex.launcher.prefs.LauncherPreferences
import ru.alvonex.launcher.startServer
import ru.alvonex.launcher.waitFor

@RunWith(RobolectricTestRunner::class)
class BackgroundPollingTest {
    @Test
    fun alarmReceiverJobServiceAndPollerEachShowANewServerNotification() {
        val app = RuntimeEnvironment.getApplication()
        val server = startServer()
        val bootstrap = server.dataDir().resolve("bootstrap.json").toFile()
        // Inserts the item at the head of the notifications array; this relies on the file
        // containing that exact text, spacing included.
        fun addNotification(id: String) = bootstrap.writeText(bootstrap.readText().replace("\"notifications\": [",
            "\"notifications\": [ { \"id\": \"$id\", \"title\": \"$id\", \"message\": \"new\" },"))
        fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) }
        try {
            pointAppAt(server.baseUrl())
            // Selects red so that items meant for it can be shown.
            LauncherPreferences(app).selectedServerId = "red"
            NotificationHelper.pollServerNotificationsOnce(app) // first batch: only remembered
            assertEquals(emptyList<String>(), shown())

            addNotification("alarm")
            // Fires the PendingIntent of the next scheduled alarm, as AlarmManager would.
            shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
            waitFor { shown() == listOf("alarm") }

            addNotification("job")
            val job = Robolectric.setupService(GromBackgroundNotificationPeriodicSyncJobService001::class.java)
            // The job is started with null JobParameters, and its poll ends asynchronously with
            // jobFinished.
            job.onStartJob(null)
            waitFor { shadowOf(job).isJobFinished }
            assertEquals(listOf("alarm", "job"), shown())
            // Exactly one pending job is expected, with id 650011.
            assertEquals(listOf(650011), app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.map { it.id })

            addNotification("poller")
            // Nothing triggers this step, so the poller must run by itself within the 30 second
            // wait.
            waitFor(timeoutMs = 30_000) { shown().contains("poller") }
        } finally {
            server.stop()
        }
    }
}
