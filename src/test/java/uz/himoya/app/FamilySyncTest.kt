package uz.himoya.app

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.himoya.app.apps.AppInfo
import uz.himoya.app.policy.PolicyRepo
import uz.himoya.app.sync.Api
import uz.himoya.app.sync.BlockLog
import uz.himoya.app.sync.ChildRequests
import uz.himoya.app.sync.ChildSync
import uz.himoya.app.sync.ChildSync.Outcome.FAILED
import uz.himoya.app.sync.ChildSync.Outcome.OK
import uz.himoya.app.sync.ChildSync.Outcome.POLICY_CHANGED
import uz.himoya.app.sync.GoogleAuth
import uz.himoya.app.sync.ParentApi
import uz.himoya.app.sync.Role
import uz.himoya.app.sync.StatusReportJob
import uz.himoya.app.sync.SyncStore
import uz.himoya.app.sync.TempAllow
import uz.himoya.app.vpn.BlockReason
import uz.himoya.app.vpn.GuardVpnService
import uz.himoya.stubs.GoogleSignInStandIn
import uz.himoya.stubs.SyncServer

/** The child's report and pull (ChildSync, StatusReportJob) against the parent's side (ParentApi). */
@RunWith(RobolectricTestRunner::class)
class FamilySyncTest {
    private val server = SyncServer()
    private lateinit var parent: String

    @Before fun setUp() {
        resetApp()
        pointAt(server)
        parent = server.parentToken()
        SyncStore.update { it.copy(parentToken = parent) }
        ParentApi.invite("Aziz", "kid@example.com")
        // The child's phone signs in with Google and links as a child (which drops the parent token).
        val id = GoogleSignInStandIn.idToken(SyncServer.CLIENT_ID, "kid@example.com")
        val user = Api.call("POST", "/api/auth/google", null, JSONObject().put("idToken", id))
        // The userToken from the auth reply is stored in SyncStore before linkRole is called.
        SyncStore.update { it.copy(userToken = user.getString("userToken")) }
        assertEquals(GoogleAuth.LinkResult.Ok, runBlocking { GoogleAuth.linkRole(Role.CHILD) })
        // Both sides share this process's SyncStore: ChildSync sends the device token, ParentApi the parent's.
        SyncStore.update { it.copy(parentToken = parent) }
    }

    @After fun tearDown() = server.close()

    private fun sync() = ChildSync.syncOnce(app, true)
    /**
     * single() assumes the one invited device is the only one on the server.
     */
    private fun device() = ParentApi.devices().devices.single()

    @Test
    fun childReportsTakesPolicyPushesEditsAndGetsUnlocks() {
        // Registers one launcher activity, so the reported app list holds exactly com.game with
        // the label Game.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.game"; name = "com.game.Main" }
            nonLocalizedLabel = "Game"
        })
        BlockLog.add("www.casino.com", BlockReason.GAMBLING)
        assertEquals(POLICY_CHANGED, sync())
        var d = device()
        assertEquals("Aziz", d.name)
        assertTrue(d.protectionOn)
        assertEquals(listOf("casino.com"), d.events.map { it.domain })
        assertEquals(listOf(AppInfo("com.game", "Game")), d.apps)
        // A successful report empties the local block log.
        assertTrue(BlockLog.snapshot().isEmpty())

        // The parent's change reaches the child once, with its version stored.
        ParentApi.setPolicy(d.id, d.policy.copy(blacklist = setOf("bad.com")))
        assertEquals(POLICY_CHANGED, sync())
        assertEquals(setOf("bad.com"), PolicyRepo.current.blacklist)
        // After the first pull and this one change, the stored policy_version reads 2.
        assertEquals(2, app.getSharedPreferences("sync", 0).getInt("policy_version", -1))
        // With no newer version on the server, the sync returns OK, not POLICY_CHANGED.
        assertEquals(OK, sync())

        // The child's own edit goes up and is then clean.
        PolicyRepo.update { it.copy(blockGambling = false) }
        // A local edit sets PolicyRepo.dirty; the next sync pushes it and clears the flag, and the
        // server copy keeps the parent's blacklist next to the child's change.
        assertTrue(PolicyRepo.dirty)
        sync()
        assertFalse(PolicyRepo.dirty)
        d = device()
        assertFalse(d.policy.blockGambling)
        assertEquals(setOf("bad.com"), d.policy.blacklist)

        // An approved request becomes a temporary allow until its end.
        val request = ChildRequests.send("youtube.com", "uy vazifasi")
        ParentApi.resolve(request.id, 15)
        sync()
        val now = System.currentTimeMillis()
        assertEquals(setOf("youtube.com"), TempAllow.active(now))
        // An approval for 15 minutes is active now and gone 16 minutes later.
        assertTrue(TempAllow.active(now + 16 * 60_000).isEmpty())

        // Failures are an outcome, and unsent events wait for the next report.
        BlockLog.add("bet.com", BlockReason.GAMBLING)
        // The unknown device token, a port above 65535 and then a closed server each give FAILED
        // rather than an exception.
        SyncStore.update { it.copy(deviceToken = "d-unknown") }
        assertEquals(FAILED, sync())
        SyncStore.update { it.copy(serverUrl = "http://127.0.0.1:99999") }
        assertEquals(FAILED, sync())
        server.close()
        assertEquals(FAILED, sync())
        // bet.com, logged before the failed syncs, stays in BlockLog for the next report.
        assertEquals(listOf("bet.com"), BlockLog.snapshot().map { it.domain })
    }

    @Test
    fun stoppedProtectionIsReportedByTheStatusJob() {
        GuardVpnService.start(app)
        // start sends a start intent; the test reads it back and delivers it to a
        // Robolectric-built service with start id 1.
        val vpn = Robolectric.buildService(GuardVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // waitFor polls until the server shows protection on.
        waitFor { device().protectionOn }
        GuardVpnService.stop(app)
        // The stop intent goes to the same running service with start id 2, and after it exactly
        // one job, the status report, is pending.
        vpn.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        val info = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(StatusReportJob::class.java.name, info.service.className)
        // The parameters are built from the pending JobInfo, so onStartJob sees that job's id and
        // extras.
        val params = JobParameters(null, null, info.id, info.extras, info.transientExtras, info.clipData,
            info.clipGrantFlags, false, false, false, null, null, null)

        // Each run builds a fresh job service; onStartJob must return true, and the result is
        // whether the finished job asked to be rescheduled.
        fun runJob(): Boolean {
            val job = Robolectric.buildService(StatusReportJob::class.java).create().get()
            assertTrue(job.onStartJob(params))
            waitFor { shadowOf(job).isJobFinished }
            return shadowOf(job).isRescheduleNeeded
        }
        // Unreachable: the system is asked to retry.
        val url = SyncStore.current.serverUrl
        // Port 1 on localhost makes the server unreachable, which must ask for a retry.
        SyncStore.update { it.copy(serverUrl = "http://127.0.0.1:1") }
        assertTrue(runJob())
        SyncStore.update { it.copy(serverUrl = url) }
        // With the real address back, the job finishes without a retry and the server shows
        // protection off.
        assertFalse(runJob())
        assertFalse(device().protectionOn)
    }
}
