package uz.himoya.app

import android.app.Notification
import android.app.NotificationManager
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.himoya.app.notify.ParentWatchService
import uz.himoya.app.sync.ChildRequests
import uz.himoya.app.sync.ChildSync
import uz.himoya.app.sync.Role
import uz.himoya.app.sync.SyncStore
import uz.himoya.stubs.SyncServer

/** ParentWatchService's alerts, each once. */
@RunWith(RobolectricTestRunner::class)
class ParentWatchTest {
    private val server = SyncServer()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!

    @Before fun setUp() {
        resetApp()
        pointAt(server)
    }

    @After fun tearDown() = server.close()

    private fun alerts() = shadowOf(nm).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        .filter { it != str(R.string.watch_notif_title) }

    /** Clears the alerts, runs the next 30 s poll and returns what it posted. */
    private fun nextPoll(): List<String?> {
        nm.cancelAll()
        idleFor(30_000)
        waitFor { alerts().isNotEmpty() }
        return alerts()
    }

    @Test
    fun alertsOnceForARequestProtectionOffAndAQuietDevice() {
        val parent = server.parentToken()
        invite(parent, "Aziz", "kid@example.com")
        SyncStore.update { it.copy(role = Role.PARENT, deviceToken = server.pairedDevice()) }
        ChildSync.syncOnce(app, false)
        ChildRequests.send("a.com", "")

        // Started at role choice, before the parent's account is linked: the first poll has no token.
        ParentWatchService.start(app)
        val service = Robolectric.buildService(ParentWatchService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val executor = ParentWatchService::class.java.getDeclaredField("executor").apply { isAccessible = true }
        (executor.get(service) as ExecutorService).submit {}.get()
        idleFor(0)
        assertFalse(shadowOf(service).isStoppedBySelf)
        SyncStore.update { it.copy(parentToken = parent) }
        idleFor(30_000)
        waitFor { alerts().size == 2 }
        assertEquals(setOf(str(R.string.alert_request_title, "Aziz", "a.com"), str(R.string.alert_off_title, "Aziz")), alerts().toSet())

        // Next polls: nothing again for the same request or off device; the device gone quiet; a new
        // request (protection back on, heard from again); protection off once more.
        val t = System.currentTimeMillis()
        server.now = { t + 31 * 60_000 }
        assertEquals(listOf(str(R.string.alert_quiet_title, "Aziz")), nextPoll())
        ChildSync.syncOnce(app, true)
        ChildRequests.send("b.com", "")
        assertEquals(listOf(str(R.string.alert_request_title, "Aziz", "b.com")), nextPoll())
        ChildSync.syncOnce(app, false)
        assertEquals(listOf(str(R.string.alert_off_title, "Aziz")), nextPoll())
    }
}
