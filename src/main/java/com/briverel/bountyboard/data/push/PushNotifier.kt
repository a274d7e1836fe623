package com.briverel.bountyboard.data.push

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.briverel.bountyboard.MainActivity
import com.briverel.bountyboard.R
import com.briverel.bountyboard.ui.nav.Routes
import com.briverel.bountyboard.ui.util.htmlToPlain

/**
 * Posts the app's system notifications. A tap opens [MainActivity] with the target route in
 * [EXTRA_ROUTE].
 */
object PushNotifier {

    /** Intent extra holding the app route a tapped notification opens. */
    const val EXTRA_ROUTE = "route"

    const val CHANNEL_ALERTS = "alerts"
    const val CHANNEL_MESSAGES = "messages"
    /** Low-importance channel for the live service's quiet ongoing notification. */
    const val CHANNEL_LIVE = "live"

    const val LIVE_NOTIFICATION_ID = 1

    /** Creating a channel that exists again only updates its name, so this is safe on every start. */
    fun ensureChannels(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannelsCompat(
            listOf(
                NotificationChannelCompat.Builder(CHANNEL_ALERTS, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName("Alerts").build(),
                NotificationChannelCompat.Builder(CHANNEL_MESSAGES, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName("Messages").build(),
                NotificationChannelCompat.Builder(CHANNEL_LIVE, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName("Live updates").build(),
            ),
        )
    }

    /**
     * A server notification as an alert. The "a" prefix keeps alert ids apart from the "m"
     * conversation ids when numeric ids coincide; the poll and the live service share these ids,
     * so one replaces rather than repeats the other.
     */
    fun notifyAlert(context: Context, n: com.briverel.bountyboard.data.model.Notification) = notifyAlert(
        context,
        id = ("a" + n.id).hashCode(),
        title = n.title.ifBlank { "New alert" },
        body = n.body.htmlToPlain().ifBlank { "You have a new alert." },
        route = routeForServerLink(n.link),
    )

    fun notifyAlert(context: Context, id: Int, title: String, body: String, route: String?) =
        post(context, CHANNEL_ALERTS, id, title, body, route)

    fun notifyMessage(context: Context, id: Int, title: String, body: String, route: String?) =
        post(context, CHANNEL_MESSAGES, id, title, body, route)

    /** The ongoing notification [LiveSocketService] runs under. */
    fun liveNotification(context: Context): Notification =
        NotificationCompat.Builder(context, CHANNEL_LIVE)
            .setSmallIcon(R.drawable.ic_stat_diamond)
            .setContentTitle("Receiving live updates")
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openApp(context, LIVE_NOTIFICATION_ID, null))
            .build()

    /**
     * Maps a server link ("tasks/<id>", "conversations/<id>", "board") to the app's route, the way
     * the notifications screen opens it; any other link gives null, which opens the app as is.
     */
    fun routeForServerLink(link: String?): String? {
        val clean = link?.trim('/') ?: return null
        return when {
            clean.startsWith("tasks/") -> Routes.task(clean.removePrefix("tasks/"))
            clean.startsWith("conversations/") -> Routes.conversation(clean.removePrefix("conversations/"))
            clean == "board" -> Routes.BOARD
            else -> null
        }
    }

    // Without the notification permission (API 33+) the system drops the post.
    @SuppressLint("MissingPermission")
    private fun post(context: Context, channel: String, id: Int, title: String, body: String, route: String?) {
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_diamond)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(openApp(context, id, route))
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    // The request code is the notification id, so each notification keeps its own route extra.
    private fun openApp(context: Context, requestCode: Int, route: String?): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_ROUTE, route)
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
