package com.briverel.bountyboard.data.ws

import com.briverel.bountyboard.data.model.Message
import com.briverel.bountyboard.data.model.Notification
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Live channel: one multiplexed WebSocket to `/ws`, frames
 * `{ channel, event, data }`. Exposes a [SharedFlow] per channel and
 * reconnects automatically with exponential backoff.
 */
class LiveSocket(
    baseClient: OkHttpClient,
    private val gson: Gson,
    private val baseUrlProvider: () -> String,
) {
    // A WS-friendly client: pings to keep the connection alive, no read timeout.
    private val client = baseClient.newBuilder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var socket: WebSocket? = null
    @Volatile
    private var reconnectJob: Job? = null
    private val running = AtomicBoolean(false)

    /**
     * tryEmit never suspends. When 64 events are already waiting for a slow collector, newer
     * events are dropped.
     */
    private val _chat = MutableSharedFlow<Message>(extraBufferCapacity = 64)
    val chatMessages = _chat.asSharedFlow()

    private val _notifications = MutableSharedFlow<Notification>(extraBufferCapacity = 64)
    val notifications = _notifications.asSharedFlow()

    private val _board = MutableSharedFlow<BoardEvent>(extraBufferCapacity = 64)
    val boardEvents = _board.asSharedFlow()

    /**
     * Replay of 1 gives late collectors the latest connection state.
     */
    private val _connected = MutableSharedFlow<Boolean>(replay = 1, extraBufferCapacity = 1)
    val connected = _connected.asSharedFlow()

    fun connect() {
        // Only the first call after a stop opens a socket. Repeated calls while running do
        // nothing.
        if (!running.compareAndSet(false, true)) return
        open()
    }

    fun disconnect() {
        // Cleared before closing so that the close callbacks do not schedule a reconnect.
        running.set(false)
        reconnectJob?.cancel()
        socket?.close(1000, "bye")
        socket = null
    }

    private fun open() {
        if (!running.get()) return
        val url = baseUrlProvider().trimEnd('/') + "/ws"
        val request = Request.Builder().url(url).build()
        // Stored under the lock that the close and failure callbacks take, so that even a fast
        // failure finds its socket stored.
        synchronized(this) { socket = client.newWebSocket(request, listener) }
    }

    private fun scheduleReconnect() {
        if (!running.get() || reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            var reconnectAttempt = 0
            // Retry until a socket is set again or the client is stopped.
            while (isActive && running.get() && socket == null) {
                // Backoff doubles per attempt and stops growing at the fifth: 1s, 2s, 4s, 8s, then
                // 16s for every later try.
                val delayMs = (1000L * (1 shl minOf(reconnectAttempt, 4))).coerceAtMost(30_000L)
                reconnectAttempt++
                delay(delayMs)
                open()
                // The pause keeps this job active while the new socket connects. A fast failure
                // then calls scheduleReconnect, which returns early, and this loop retries with
                // the next longer delay.
                delay(2_000L)
            }
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            _connected.tryEmit(true)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                // Gson returns null for empty input, so such frames are skipped.
                val obj = gson.fromJson(text, JsonObject::class.java) ?: return
                val channel = obj["channel"]?.asString ?: return
                val event = obj["event"]?.asString ?: return
                val data = obj["data"]
                // Frames on any other channel are ignored.
                when (channel) {
                    "chat" -> if (event == "message" && data != null) {
                        runCatching { gson.fromJson(data, Message::class.java) }
                            .getOrNull()?.let { _chat.tryEmit(it) }
                    }
                    "board" -> _board.tryEmit(
                        BoardEvent(event, data?.asJsonObject?.get("taskId")?.asString),
                    )
                    "notifications" -> if (event == "notification" && data != null) {
                        runCatching { gson.fromJson(data, Notification::class.java) }
                            .getOrNull()?.let { _notifications.tryEmit(it) }
                    }
                }
            } catch (_: Exception) {
                // Ignore malformed frames.
            }
        }

        // The reconnect starts on the closing handshake, not after the close completes.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // A late callback of a socket that was replaced leaves the current one alone.
            synchronized(this@LiveSocket) { if (socket != null && webSocket !== socket) return; socket = null }
            _connected.tryEmit(false)
            scheduleReconnect()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A late callback of a socket that was replaced leaves the current one alone.
            synchronized(this@LiveSocket) { if (socket != null && webSocket !== socket) return; socket = null }
            _connected.tryEmit(false)
            scheduleReconnect()
        }
    }
}
