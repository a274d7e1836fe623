package com.briverel.bountyboard.data

import android.content.Context
import coil.ImageLoader
import com.briverel.bountyboard.data.net.ApiService
import com.briverel.bountyboard.data.net.CsrfInterceptor
import com.briverel.bountyboard.data.net.HostSelectionInterceptor
import com.briverel.bountyboard.data.net.PersistentCookieJar
import com.briverel.bountyboard.data.push.LiveSocketService
import com.briverel.bountyboard.data.push.PushScheduler
import com.briverel.bountyboard.data.push.PushStateStore
import com.briverel.bountyboard.data.ws.LiveSocket
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Minimal manual dependency container.
 *
 * The base URL is runtime-configurable, so the OkHttp client carries a
 * HostSelectionInterceptor whose target can be swapped without rebuilding Retrofit.
 * Call [setBaseUrl] when the persisted base URL is resolved.
 */
class AppContainer(private val appContext: Context, initialBaseUrl: String) {

    val settings: SettingsStore = SettingsStore(appContext)
    val session: SessionManager = SessionManager()
    val gson: Gson = Gson()
    val cookieJar: PersistentCookieJar = PersistentCookieJar(appContext)

    private val hostInterceptor = HostSelectionInterceptor(initialBaseUrl)

    // The normalized, runtime-configurable base URL. Exposed as a Flow so callers can
    // resubscribe when it changes; the actual host routing happens live in the
    // HostSelectionInterceptor.
    private val _baseUrl = MutableStateFlow(HostSelectionInterceptor.normalize(initialBaseUrl))
    val baseUrl: StateFlow<String> = _baseUrl.asStateFlow()

    /**
     * Interceptors run in the order added, so the host rewrite happens first and the CSRF and
     * logging steps see the final target URL.
     */
    private val okHttp: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor(hostInterceptor)
        .addInterceptor(CsrfInterceptor(cookieJar))
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // Placeholder base URL; the HostSelectionInterceptor rewrites the host per request.
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl("http://localhost/").client(okHttp)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    val api: ApiService = retrofit.create(ApiService::class.java)
    val repo: Repository = Repository(api, gson)
    /**
     * Coil reuses this client, so image loads share the cookie jar and follow the same host swap
     * as API calls.
     */
    val imageLoader: ImageLoader = ImageLoader.Builder(appContext)
        .okHttpClient(okHttp)
        .crossfade(true)
        .build()

    /** Live realtime socket, driven by [baseUrl]. */
    val live: LiveSocket = LiveSocket(okHttp, gson) { _baseUrl.value }

    /** Pending deep-link route (route-string channel). */
    val pendingDeepLink = MutableStateFlow<String?>(null)

    /**
     * Null or blank routes are ignored rather than clearing a pending link; only consumeDeepLink
     * resets it to null.
     */
    fun setDeepLink(route: String?) {
        if (!route.isNullOrBlank()) pendingDeepLink.value = route
    }

    fun consumeDeepLink() { pendingDeepLink.value = null }

    /** True when the app's process is in the foreground. */
    @Volatile var appForeground: Boolean = false

    fun schedulePush() = PushScheduler.schedule(appContext)
    fun cancelPush() = PushScheduler.cancel(appContext)
    fun startLiveService() = LiveSocketService.start(appContext)
    fun stopLiveService() = LiveSocketService.stop(appContext)

    suspend fun clearPushState() {
        PushStateStore(appContext).clear()
    }

    // Outlives every screen, so a sign-out finishes after the screen that started it is gone.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Signs out. The live socket closes at once; the server session is ended next, while the
     * cookies still carry it, and a failure there is ignored; then [clearSignIn] runs.
     */
    fun logout() {
        live.disconnect()
        scope.launch {
            runCatching { api.logout() }
            clearSignIn()
        }
    }

    /**
     * Forgets the sign-in on this device: the push state, the cookies, then the session, whose
     * clearing leaves the signed-in screens.
     */
    suspend fun clearSignIn() {
        clearPushState()
        cookieJar.clear()
        session.clear()
    }

    /** Swap the active server URL. */
    fun setBaseUrl(url: String) {
        // Normalized once so the interceptor and the exposed flow always hold the identical
        // string.
        val normalized = HostSelectionInterceptor.normalize(url)
        // The interceptor is updated before the flow emits, so collectors reacting to the new
        // value already send requests to the new host.
        hostInterceptor.setBaseUrl(normalized)
        _baseUrl.value = normalized
    }

    /** Absolute URL for an uploaded attachment/avatar id. */
    fun fileUrl(fileId: String): String =
        _baseUrl.value.trimEnd('/') + "/files/" + fileId

    fun currentHost(): String? = hostInterceptor.currentHost()
}
