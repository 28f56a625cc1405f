/*
 * Calls processIncomingNotifications directly. The first batch is only remembered as seen; after
 * that call the foreign channel and its notification are gone, and the only pending job left is
 * 650011. Later batches post each unseen item whose target is "all" or the selected server, and
 * only once even when the same batch arrives twice.
 */
package ru.alvonex.launcher.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.alvonex.launcher.model.PushNotificationItem
import ru.alvonex.launcher.pointAppAt
import ru.alvonex.launcher.prefs.LauncherPreferences
import ru.alvonex.launcher.startServer
import ru.alvonex.launcher.waitFor

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    /**
     * A server for each test instance, closed after each test; the app is pointed at it before
     * processing.
     */
    private val server = startServer()

    @After
    fun stop() = server.stop()

    private fun shownTitles() = shadowOf(nm).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * The title "T-id" and message "M-id" make shown items easy to match; the target defaults to
     * "all".
     */
    private fun item(id: String, target: String = "all") = PushNotificationItem(id, "T-$id", "M-$id", target)

    @Test
    fun firstBatchIsRememberedThenNewTargetedItemsShowOnceAndForeignOnesArePurged() {
        pointAppAt(server.baseUrl())
        val prefs = LauncherPreferences(app)
        prefs.selectedServerId = "red"
        // A foreign channel with a notification, and job 42 on the same job service, which the
        // first call is expected to clear away.
        nm.createNotificationChannel(NotificationChannel("foreign", "x", NotificationManager.IMPORTANCE_LOW))
        nm.notify(7, Notification.Builder(app, "foreign").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("ads").build())
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        scheduler.schedule(JobInfo.Builder(42, ComponentName(app, GromBackgroundNotificationPeriodicSyncJobService001::class.java)).setOverrideDeadline(1).build())

        NotificationHelper.processIncomingNotifications(app, prefs, listOf(item("old")))
        assertEquals(emptyList<String>(), shownTitles())
        assertNull(nm.getNotificationChannel("foreign"))
        assertEquals(listOf(650011), scheduler.allPendingJobs.map { it.id })

        // "old" is already seen and "b" targets blue while red is selected, so only "a" and "c"
        // are new and meant for this server.
        val batch = listOf(item("old"), item("a"), item("b", "blue"), item("c", "red"))
        NotificationHelper.processIncomingNotifications(app, prefs, batch)
        NotificationHelper.processIncomingNotifications(app, prefs, batch)
        // Sorted because the order in which items are posted is not part of the check.
        assertEquals(listOf("T-a", "T-c"), shownTitles().sortedBy { it })
    }
}
