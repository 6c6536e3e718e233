/*
 * Runs an Android VPN whose DNS traffic is handled by DnsForwarder, and rebuilds the tunnel to
 * route all traffic whenever the policy's bedtime window starts or ends. startProtection shows the
 * foreground notification, establishes the tunnel and starts a one-minute mode tick, a screen-on
 * receiver and a 30-second family sync loop. Clock and family sync run on their own single-thread
 * executors and post back to the main-looper handler, so tun, forwarder and bedtimeMode are
 * changed from main-thread callbacks. tun being non-null means protection is on. stopProtection
 * undoes all of this and publishes OFF to VpnState.
 */
package uz.himoya.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import java.util.concurrent.Executors

import uz.himoya.app.BlockActivity
import uz.himoya.app.MainActivity
import uz.himoya.app.R
import uz.himoya.app.notify.BlockNotifier
import uz.himoya.app.policy.PolicyRepo
import uz.himoya.app.policy.TimeText
import uz.himoya.app.sync.BlockLog
import uz.himoya.app.sync.ChildSync
import uz.himoya.app.sync.StatusReportJob
import uz.himoya.app.sync.SyncStore

/**
 * Himoya uchun DNS tunneli: DNS so'rovlari DnsForwarder orqali o'tkaziladi,
 * bedtime rejimida esa barcha trafik tunnelga yo'naltiriladi.
 */
class GuardVpnService : VpnService() {

    private var tun: ParcelFileDescriptor? = null
    private var forwarder: DnsForwarder? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Separate single-thread executors keep clock sync and family sync off the main thread; tasks
     * on each one run one at a time.
     */
    private val clockExecutor = Executors.newSingleThreadExecutor()
    private val syncExecutor = Executors.newSingleThreadExecutor()
    private lateinit var notifier: BlockNotifier
    /**
     * Tracks registration so the receiver is never registered twice or unregistered when it is not
     * registered.
     */
    private var receiverRegistered = false
    /**
     * The mode of the tunnel that is currently built; syncMode compares it with the policy to
     * decide whether to rebuild.
     */
    private var bedtimeMode = false

    /**
     * Reschedules itself every TICK_MS until stopProtection removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            syncClockIfNeeded()
            syncMode()
            handler.postDelayed(this, TICK_MS)
        }
    }

    /**
     * Re-evaluates clock and mode as soon as the screen turns on, instead of waiting for the next
     * tick.
     */
    private val screenOnReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            syncClockIfNeeded()
            syncMode()
        }
    }

    /**
     * The repositories are initialised here, before any command reads PolicyRepo.current or
     * SyncStore.current.
     */
    override fun onCreate() {
        super.onCreate()
        PolicyRepo.init(this)
        SyncStore.init(this)
        notifier = BlockNotifier(this)
    }

    /**
     * A null intent, as after a sticky restart, falls through to startProtection.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopProtection()
            stopSelf()
            return START_NOT_STICKY
        }
        // A refresh never starts protection: without a running tunnel the service just stops.
        if (intent?.action == ACTION_REFRESH) {
            if (tun == null) {
                stopSelf()
                return START_NOT_STICKY
            }
            syncClockIfNeeded()
            syncMode()
            publishSystemSettings()
            syncWithFamily()
            return START_STICKY
        }
        startProtection()
        return START_STICKY
    }

    /**
     * Invoked when the system takes the VPN away, for example when another VPN starts.
     */
    override fun onRevoke() {
        stopProtection()
        stopSelf()
    }

    override fun onDestroy() {
        stopProtection()
        // After shutdownNow the executors reject new tasks; the runCatching around each execute
        // absorbs that.
        clockExecutor.shutdownNow()
        syncExecutor.shutdownNow()
        super.onDestroy()
    }

    private fun startProtection() {
        // Runs before the tun != null early return, so every start command, including repeats,
        // calls startForeground as startForegroundService requires.
        if (!showForegroundNotification()) {
            stopProtection()
            stopSelf(); return
        }
        if (tun != null) return
        VpnState.setStatus(ProtectionStatus.STARTING)
        // On failure the service stops rather than staying in the foreground without a tunnel.
        if (!applyTunnel()) {
            stopProtection()
            stopSelf(); return
        }
        VpnState.setStatus(ProtectionStatus.ON)
        publishSystemSettings()
        // Vaqtni darhol yangilaymiz.
        syncClockIfNeeded()

        if (!receiverRegistered) {
            ContextCompat.registerReceiver(
                this, screenOnReceiver, IntentFilter(Intent.ACTION_SCREEN_ON),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            receiverRegistered = true
        }
        // Removing before posting keeps exactly one copy of each loop, even when startProtection
        // runs again after a stop.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MS)
        handler.removeCallbacks(familySyncTick)
        handler.post(familySyncTick)
    }

    // Har 30 soniyada oila bilan sinxronlashni bajaradi.
    private val familySyncTick = object : Runnable {
        // Reschedules even when syncWithFamily returns early, so the loop keeps going until
        // stopProtection removes it.
        override fun run() {
            syncWithFamily()
            handler.postDelayed(this, FAMILY_SYNC_MS)
        }
    }

    private fun syncWithFamily() {
        // Nothing is done without a running tunnel or a device token; runCatching covers execute
        // failing after shutdown.
        if (tun == null || SyncStore.current.deviceToken == null) return
        runCatching {
            syncExecutor.execute {
                // Only a changed policy triggers a mode check, and it runs on the main thread
                // through the handler.
                if (ChildSync.syncOnce(applicationContext, true) ==
                    ChildSync.Outcome.POLICY_CHANGED
                ) {
                    handler.post { syncMode() }
                }
            }
        }
    }

    /**
     * Safe to call repeatedly; wasProtecting is read before tun is cleared, so a status report is
     * scheduled only when protection was actually on.
     */
    private fun stopProtection() {
        val wasProtecting = tun != null
        handler.removeCallbacks(tick)
        handler.removeCallbacks(familySyncTick)
        if (receiverRegistered) {
            runCatching { unregisterReceiver(screenOnReceiver) }
            receiverRegistered = false
        }
        // The forwarder is stopped before its tunnel descriptor is closed.
        forwarder?.stop(); forwarder = null
        tun?.apply { runCatching { close() } }; tun = null
        bedtimeMode = false
        VpnState.setBedtimeActive(false)
        VpnState.setStatus(ProtectionStatus.OFF)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // Himoya to'xtagani haqida holat hisoboti rejalashtiriladi.
        if (wasProtecting && SyncStore.current.deviceToken != null) {
            StatusReportJob.schedule(applicationContext)
        }
    }

    /**
     * Vaqtni ishonchli manbadan sinxronlaydi va vaqt yangilansa rejimni
     * qayta baholaydi.
     */
    private fun syncClockIfNeeded() {
        // protect() lets the clock request go around the tunnel; a successful update re-checks the
        // mode, since bedtime depends on the time.
        if (tun == null || !TrustedClock.needsSync()) return
        runCatching {
            clockExecutor.execute {
                val updated = TrustedClock.sync { socket -> protect(socket) }
                if (updated) handler.post { syncMode() }
            }
        }
    }

    /** Bedtime holati o'zgarganda tunnelni qayta quradi. */
    private fun syncMode() {
        if (tun == null) return
        // Example: a tunnel built in normal mode at 21:59 and a window starting at 22:00 give
        // wantBedtime true, so the tunnel is rebuilt; a failed rebuild stops the service.
        val wantBedtime = PolicyRepo.current.isBedtime(currentMinuteOfDay())
        if (wantBedtime != bedtimeMode) {
            if (!applyTunnel()) {
                stopProtection()
                stopSelf()
            }
        } else if (bedtimeMode) {
            // While bedtime stays on, the notification is rebuilt each check so its end-time text
            // follows the policy.
            showForegroundNotification()
        }
    }

    /**
     * Tunnelni tanlangan rejimga qayta quradi va oqimni navbatma-navbat almashtiradi.
     */
    private fun applyTunnel(): Boolean {
        // Bedtime is read again here, so the tunnel always matches the policy at the moment it is
        // built.
        val bedtime = PolicyRepo.current.isBedtime(currentMinuteOfDay())
        val newTun = try {
            buildTunnel(bedtime)
        } catch (e: Exception) {
            Log.e(TAG, "Tunnelni ochib bo'lmadi", e); null
        } ?: return false

        // Make-before-break: the new tunnel and forwarder start before the old ones are stopped
        // and closed.
        val oldForwarder = forwarder
        val oldTun = tun
        tun = newTun
        bedtimeMode = bedtime
        // The callbacks let the forwarder protect its upstream sockets, report blocked domains to
        // the notifier and block log, and ask for a mode re-check on the main thread.
        val newForwarder = DnsForwarder(
            newTun,
            bedtime,
            { socket -> protect(socket) },
            { domain, reason ->
                notifier.onBlocked(domain, reason)
                BlockLog.add(domain, reason)
            },
            { handler.post { syncMode() } },
        )
        newForwarder.start()
        forwarder = newForwarder
        oldForwarder?.stop()
        oldTun?.apply { runCatching { close() } }
        VpnState.setBedtimeActive(bedtime)
        showForegroundNotification()
        return true
    }

    /**
     * Normal rejimda faqat virtual DNS va ommaviy DNS manzillari tunnel orqali
     * yo'naltiriladi; bedtime rejimida barcha trafik tunnelga tushadi.
     */
    private fun buildTunnel(bedtime: Boolean): ParcelFileDescriptor? {
        // establish() returns null when the app is not prepared as a VPN, which applyTunnel turns
        // into false.
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(DnsForwarder.MAX_PACKET)
            .addAddress(TUN_ADDRESS, 32)
            .addDnsServer(VIRTUAL_DNS)
            .setConfigureIntent(openAppIntent())
        if (bedtime) {
            // Default IPv4 and IPv6 routes plus an IPv6 address send all traffic into the tunnel.
            builder.addRoute("0.0.0.0", 0)
            builder.addAddress(TUN_ADDRESS_V6, 128)
            builder.addRoute("::", 0)
        } else {
            // Only the virtual DNS address and the listed resolvers are routed, so queries sent
            // straight to those resolvers still reach the forwarder.
            builder.addRoute(VIRTUAL_DNS, 32)
            for (address in PUBLIC_DNS_ADDRESSES) builder.addRoute(address, 32)
            // No IPv6 address or route is added in this mode, so without allowFamily all IPv6
            // traffic would be blocked rather than going around the tunnel.
            builder.allowFamily(OsConstants.AF_INET)
            builder.allowFamily(OsConstants.AF_INET6)
        }
        // Excludes this app, so its own network traffic goes around the tunnel; a failure here is
        // ignored.
        runCatching { builder.addDisallowedApplication(packageName) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        return builder.establish()
    }

    private fun publishSystemSettings() {
        // isAlwaysOn and isLockdownEnabled exist only from API 29; older versions publish the
        // defaults.
        VpnState.setSystemSettings(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SystemVpnSettings(isAlwaysOn, isLockdownEnabled)
        } else {
            SystemVpnSettings()
        })
    }

    /**
     * Returns false when startForeground throws; every caller that checks the result then stops
     * the service.
     */
    private fun showForegroundNotification(): Boolean {
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
        } else {
            0
        }
        return try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), type)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Foreground xizmatni boshlab bo'lmadi", e)
            false
        }
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created on every call; re-creating one with the same ID does not add a
        // second channel.
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW
        )
        nm.createNotificationChannel(channel)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield)
            .setOngoing(true)
        // In bedtime mode, tapping the notification opens BlockActivity with an empty domain, the
        // BEDTIME reason and the formatted end time.
        if (bedtimeMode) {
            val endsAt = TimeText.format(PolicyRepo.current.bedtimeEnd)
            val blockedIntent = BlockActivity.intent(this, "", BlockReason.BEDTIME, endsAt)
            val pending = PendingIntent.getActivity(
                this, REQUEST_BEDTIME, blockedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.setContentTitle(getString(R.string.bedtime_notif_title))
                .setContentText(getString(R.string.bedtime_opens_at, endsAt))
                .setColor(ContextCompat.getColor(this, R.color.accent))
                .setContentIntent(pending)
        } else {
            builder.setContentTitle(getString(R.string.notif_title))
                .setContentText(getString(R.string.notif_text))
                .setColor(ContextCompat.getColor(this, R.color.safe))
                .setContentIntent(openAppIntent())
        }
        return builder.build()
    }

    private fun openAppIntent(): PendingIntent =
        PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    companion object {
        private const val TAG = "GuardVpnService"
        private const val CHANNEL_ID = "protection_status"
        private const val NOTIFICATION_ID = 1
        private const val REQUEST_BEDTIME = 1
        private const val TICK_MS = 60_000L
        private const val FAMILY_SYNC_MS = 30_000L
        private const val ACTION_STOP = "uz.himoya.app.action.STOP"
        private const val ACTION_REFRESH = "uz.himoya.app.action.REFRESH"

        // The tunnel's own address; VIRTUAL_DNS is both the DNS server and a /32 route, so system
        // DNS queries always enter the tunnel.
        private const val TUN_ADDRESS = "10.111.222.1"
        private const val TUN_ADDRESS_V6 = "fd00:6f69:6c61::1"
        private const val VIRTUAL_DNS = "10.111.222.2"

        // Public resolvers routed into the tunnel in normal mode, so apps that skip the system DNS
        // setting are still filtered.
        private val PUBLIC_DNS_ADDRESSES = listOf(
            "8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1", "1.1.1.2", "1.0.0.2",
            "9.9.9.9", "149.112.112.112", "9.9.9.10", "149.112.112.10",
            "9.9.9.11", "149.112.112.11", "208.67.222.222", "208.67.220.220",
            "208.67.222.123", "208.67.220.123", "94.140.14.14", "94.140.15.15",
            "94.140.14.140", "94.140.14.141", "94.140.14.15", "94.140.15.16",
            "77.88.8.8", "77.88.8.1", "77.88.8.88", "77.88.8.2", "77.88.8.7",
            "77.88.8.3", "76.76.2.0", "76.76.10.0", "45.90.28.0", "45.90.30.0",
            "185.228.168.9", "185.228.169.9", "185.228.168.168", "185.228.169.168",
            "4.2.2.1", "4.2.2.2", "64.6.64.6", "64.6.65.6", "8.26.56.26",
            "8.20.247.20", "114.114.114.114", "223.5.5.5", "223.6.6.6",
            "119.29.29.29",
        )

        // Relies on startProtection calling startForeground first thing, as a foreground-service
        // start requires.
        fun start(context: Context) {
            val intent = Intent(context, GuardVpnService::class.java)
            ContextCompat.startForegroundService(context, intent)
        }

        fun refresh(context: Context) {
            // Xizmatni ishga tushirishdagi xatolar e'tiborsiz qoldiriladi.
            runCatching {
                context.startService(
                    Intent(context, GuardVpnService::class.java).setAction(ACTION_REFRESH),
                )
            }
        }

        fun stop(context: Context) {
            val intent = Intent(context, GuardVpnService::class.java).setAction(ACTION_STOP)
            context.startService(intent)
        }
    }
}
