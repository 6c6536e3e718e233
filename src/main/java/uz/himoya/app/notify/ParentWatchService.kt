/*
 * Runs as a foreground service on a parent device. It polls the device list every 30 seconds and
 * alerts on new pending requests, devices with protection off, and devices unseen for over 30
 * minutes. A main-thread Handler drives the poll Runnable, which passes each check to one worker
 * thread, so the three dedup sets are touched only from that thread. The sets live only in memory,
 * so a new service instance alerts again for conditions that still hold. The service stops itself
 * once the stored role is not PARENT.
 */
package uz.himoya.app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.concurrent.Executors
import uz.himoya.app.MainActivity
import uz.himoya.app.R
import uz.himoya.app.sync.ParentApi
import uz.himoya.app.sync.Role
import uz.himoya.app.sync.SyncStore
import uz.himoya.app.sync.UnlockRequest

/**
 * Ota-ona rejimida fonda bolalar qurilmalarini kuzatadi va ogohlantiradi: yangi ruxsat so'rovi,
 * himoya o'chirilgani, qurilma uzoq jim qolgani. Har hodisa uchun bir marta.
 */
class ParentWatchService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the checks one at a time in post order, so a slow request never
     * overlaps the next check.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // Allaqachon xabar berilganlar; holat tiklansa, qayta xabar berish uchun o'chiriladi.
    private val seenRequests = HashSet<String>()
    /**
     * offDevices and quietDevices drop an id when its condition clears, so a relapse alerts again;
     * seenRequests only grows.
     */
    private val offDevices = HashSet<String>()
    private val quietDevices = HashSet<String>()

    private val poll = object : Runnable {
        override fun run() {
            // After onDestroy calls shutdownNow, execute throws RejectedExecutionException, which
            // runCatching swallows.
            runCatching { executor.execute { check() } }
            // Each run reposts itself, so polling continues every POLL_MS until removeCallbacks
            // runs in onStartCommand or onDestroy.
            handler.postDelayed(this, POLL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        SyncStore.init(this)
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_WATCH, getString(R.string.watch_channel_name), NotificationManager.IMPORTANCE_MIN),
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERT, getString(R.string.alert_channel_name), NotificationManager.IMPORTANCE_HIGH),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The data-sync foreground type exists only from Android Q, so older versions pass 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(
                CHANNEL_WATCH, getString(R.string.watch_notif_title), getString(R.string.watch_notif_text),
            ), type)
        } catch (e: Exception) {
            Log.e(TAG, "Foreground xizmatni boshlab bo'lmadi", e)
            stopSelf(); return START_NOT_STICKY
        }
        // Removing the callback before posting keeps a repeated start from running two poll loops.
        handler.removeCallbacks(poll)
        handler.post(poll)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(poll)
        executor.shutdownNow()
        super.onDestroy()
    }

    /** Bitta so'rov: fon oqimida. */
    private fun check() {
        val sync = SyncStore.current
        if (sync.role != Role.PARENT) {
            handler.post { stopSelf() }
            return
        }
        val list = try {
            ParentApi.devices()
        } catch (e: IOException) {
            // A network or server failure skips only this round, and the next poll tries again.
            return
        } catch (e: RuntimeException) {
            return
        }
        for (device in list.devices) {
            for (request in device.requests) {
                if (request.status == UnlockRequest.PENDING && seenRequests.add(request.id)) {
                    // The prefixes r, o and q give each alert kind its own tag under the shared
                    // ALERT_ID, so one device's off and quiet alerts do not replace each other.
                    alert("r" + request.id, getString(R.string.alert_request_title, device.name, request.domain), request.note)
                }
            }
            if (!device.protectionOn) {
                if (offDevices.add(device.id)) {
                    alert("o" + device.id, getString(R.string.alert_off_title, device.name), getString(R.string.alert_off_text))
                }
            } else {
                offDevices.remove(device.id)
            }
            // Example: with serverTime 10,000,000 and lastSeenAt 8,000,000 the gap is 2,000,000
            // ms, above QUIET_MS of 1,800,000, so the device counts as quiet.
            if (list.serverTime - device.lastSeenAt > QUIET_MS) {
                if (quietDevices.add(device.id)) {
                    alert("q" + device.id, getString(R.string.alert_quiet_title, device.name), getString(R.string.alert_quiet_text))
                }
            } else {
                quietDevices.remove(device.id)
            }
        }
    }

    private fun alert(key: String, title: String, text: String) {
        getSystemService(NotificationManager::class.java).notify(key, ALERT_ID, notification(CHANNEL_ALERT, title, text))
    }

    /**
     * The watch notification is ongoing and the alerts auto-cancel. Both open MainActivity with
     * request code 0, so they share one PendingIntent.
     */
    private fun notification(channel: String, title: String, text: String): Notification =
        NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_shield)
            .setColor(ContextCompat.getColor(this, R.color.accent))
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(channel == CHANNEL_WATCH)
            .setAutoCancel(channel == CHANNEL_ALERT)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()

    companion object {
        private const val TAG = "ParentWatchService"
        private const val CHANNEL_WATCH = "parent_watch"
        private const val CHANNEL_ALERT = "parent_alerts"
        private const val NOTIFICATION_ID = 2
        private const val ALERT_ID = 3
        private const val POLL_MS = 30_000L
        /** Shuncha vaqt xabar bermagan qurilma "jim" hisoblanadi. */
        private const val QUIET_MS = 30 * 60_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ParentWatchService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ParentWatchService::class.java))
        }
    }
}
