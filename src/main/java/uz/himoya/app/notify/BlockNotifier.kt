/*
 * Posts one notification per blocked domain, and tapping it opens BlockActivity with that domain
 * and reason. The channel is created in init for each instance. onBlocked uses the domain's hash
 * both as the PendingIntent request code and as the notification id.
 */
package uz.himoya.app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import uz.himoya.app.BlockActivity
import uz.himoya.app.R
import uz.himoya.app.vpn.BlockReason

/**
 * Bloklangan sayt haqida bildirishnoma: har bir domen uchun bittadan, bosilsa shu domen va
 * sabab bilan BlockActivity ochiladi. DnsForwarder ishchi oqimlaridan chaqiriladi.
 */
class BlockNotifier(context: Context) {

    /**
     * Keeps the application context, so a long-lived notifier does not hold on to an activity or
     * service.
     */
    private val context = context.applicationContext
    private val manager = context.getSystemService(NotificationManager::class.java)

    init {
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, context.getString(R.string.block_channel_name), NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
    }

    fun onBlocked(domain: String, reason: BlockReason) {
        // Bir domen — bitta bildirishnoma: takroriy blok eskisini yangilaydi.
        val id = domain.hashCode()
        // Using the id as the request code keeps each domain's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT puts the latest reason into it when the same domain is blocked
        // again.
        val open = PendingIntent.getActivity(
            context, id, BlockActivity.intent(context, domain, reason),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield)
            .setColor(ContextCompat.getColor(context, R.color.accent))
            .setContentTitle(context.getString(R.string.block_notif_title))
            .setContentText(context.getString(R.string.block_notif_text, domain))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // A notification is identified by tag plus id, so the fixed tag keeps these ids apart from
        // other notifications with equal numbers.
        manager.notify(TAG, id, notification)
    }

    private companion object {
        const val CHANNEL_ID = "blocked_sites"
        const val TAG = "blocked"
    }
}
