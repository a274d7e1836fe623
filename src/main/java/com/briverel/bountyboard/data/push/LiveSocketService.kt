package com.briverel.bountyboard.data.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.briverel.bountyboard.BountyBoardApp
import com.briverel.bountyboard.ui.nav.Routes
import com.briverel.bountyboard.ui.util.htmlToPlain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the container's live socket connected while push is on, and
 * turns alerts and chat messages arriving on it into system notifications while the app is not
 * in the foreground. In the foreground the screens show them themselves.
 */
class LiveSocketService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val container get() = (applicationContext as BountyBoardApp).container

    override fun onCreate() {
        super.onCreate()
        // Started through startForegroundService, so this must run within seconds of the start.
        ServiceCompat.startForeground(
            this,
            PushNotifier.LIVE_NOTIFICATION_ID,
            PushNotifier.liveNotification(this),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        val live = container.live
        live.connect()
        scope.launch {
            live.notifications.collect { n ->
                if (!container.appForeground) PushNotifier.notifyAlert(applicationContext, n)
            }
        }
        scope.launch {
            live.chatMessages.collect { m ->
                if (!container.appForeground) {
                    PushNotifier.notifyMessage(
                        applicationContext,
                        id = ("m" + m.conversationId).hashCode(),
                        title = "New message",
                        body = m.body.htmlToPlain().ifBlank { "New message" },
                        route = Routes.conversation(m.conversationId),
                    )
                }
            }
        }
    }

    // Restarted by the system after being killed, and keeps running until stop is called.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        // In the foreground the shell still uses the socket (push turned off); sign-out
        // disconnects it itself.
        if (!container.appForeground) container.live.disconnect()
        super.onDestroy()
    }

    companion object {
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, LiveSocketService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LiveSocketService::class.java))
        }
    }
}
