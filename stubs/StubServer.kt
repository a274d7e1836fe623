// Stand-in for the BountyBoard app's server, written for local runs and tests; not the real server.
// Serves the app's REST API, `/files/{id}` and the `/ws` live socket from an in-memory [Store],
// on 127.0.0.1 only, through okhttp's MockWebServer.
package bbstub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The stub server. `StubServer().start()` binds a free loopback port; [baseUrl] is then
 * "http://127.0.0.1:PORT/", the value to give the app as its server URL. Tests reach the data
 * through [store] (take `synchronized(store.lock)` while changing it).
 */
class StubServer(val store: Store = Store.load()) {
    private val server = MockWebServer()
    private val router = Router().apply { authRoutes(); taskRoutes(); userRoutes(); messagingRoutes(); consultantRoutes(); adminRoutes() }
    private val sockets = mutableListOf<Pair<String, WebSocket>>() // (session id, socket), under store.lock
    private var port = -1

    /** Every request served so far as "METHOD /path?query", oldest first; tests read what the app asked for. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Called with each request's line, as [requests] logs it, before it is served; a test may wait in it to hold that request back. */
    @Volatile var beforeServe: (String) -> Unit = {}

    val baseUrl: String
        get() {
            check(port > 0) { "StubServer not started" }
            return "http://127.0.0.1:$port/"
        }

    fun start(port: Int = 0): StubServer {
        store.push = ::push
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        this.port = server.port
        return this
    }

    fun shutdown() {
        synchronized(store.lock) {
            sockets.forEach { runCatching { it.second.close(1001, "server stopping") } }
            sockets.clear()
        }
        server.shutdown()
    }

    // ---- live socket ----

    /** Sends a frame to one user's sockets (all sockets when [userId] is null); sockets of ended sessions are closed. */
    private fun push(userId: String?, frame: JsonObject) {
        val text = frame.toString()
        synchronized(store.lock) {
            val dead = mutableListOf<Pair<String, WebSocket>>()
            for (entry in sockets) {
                val s = store.sessions[entry.first]
                if (s == null) { dead += entry; continue }
                if (userId == null || s.userId == userId) entry.second.send(text)
            }
            dead.forEach { it.second.close(4401, "session ended"); sockets.remove(it) }
        }
    }

    private fun webSocket(call: Call): MockResponse {
        val session = call.session ?: return error(401, "unauthorized", "Sign in first.")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(store.lock) { sockets += session.id to webSocket }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                forget(webSocket)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
        })
    }

    private fun forget(ws: WebSocket) {
        synchronized(store.lock) { sockets.removeAll { it.second === ws } }
    }

    // ---- dispatch ----

    private fun handle(request: RecordedRequest): MockResponse {
        val call = Call(request, store)
        val line = "${call.method} ${request.path}"
        requests += line
        beforeServe(line)
        if (call.url.encodedPath == "/ws") return synchronized(store.lock) { webSocket(call) }
        val (route, params) = router.find(call.method, call.url.pathSegments.filter { it.isNotEmpty() })
            ?: return if (router.pathExists(call.url.pathSegments.filter { it.isNotEmpty() })) error(405, "method_not_allowed", "Method not allowed.")
            else error(404, "not_found", "No such endpoint.")
        call.params = params
        return try {
            synchronized(store.lock) {
                if (route.csrf && call.method in WRITES) {
                    val s = call.session
                    if (s != null && request.getHeader("X-CSRF-Token") != s.csrf) forbidden("Missing or wrong CSRF token.", "csrf_failed")
                }
                call.session?.let { s -> store.users[s.userId]?.lastSeenAt = nowIso() }
                render(call, route.handler(call))
            }
        } catch (e: ApiError) {
            error(e.status, e.code, e.message ?: e.code, call)
        } catch (e: Exception) {
            e.printStackTrace()
            error(500, "internal", "The stub server failed: ${e.message}", call)
        }
    }

    private fun render(call: Call, result: Any?): MockResponse {
        val r = when (result) {
            is MockResponse -> result
            is Reply -> if (result.body == null) MockResponse().setResponseCode(result.status)
                else json(result.status, result.body)
            null, Unit -> MockResponse().setResponseCode(204)
            else -> json(200, result)
        }
        call.setCookies.forEach { r.addHeader("Set-Cookie", it) }
        return r
    }

    private fun json(status: Int, body: Any): MockResponse = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(if (body is JsonElement) body.toString() else outGson.toJson(body))

    private fun error(status: Int, code: String, message: String, call: Call? = null): MockResponse {
        val r = MockResponse().setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(errorBody(code, message))
        call?.setCookies?.forEach { r.addHeader("Set-Cookie", it) }
        return r
    }

    private companion object { val WRITES = setOf("POST", "PUT", "PATCH", "DELETE") }
}

/** A reply with a chosen status; a null body sends none. */
class Reply(val status: Int, val body: Any? = null)

/** One request as the handlers see it. */
class Call(val req: RecordedRequest, val store: Store) {
    val method: String = req.method.orEmpty().uppercase()
    val url: HttpUrl = req.requestUrl ?: error("no url")
    var params: Map<String, String> = emptyMap()
    val setCookies = mutableListOf<String>()

    val cookies: Map<String, String> by lazy {
        req.headers.values("Cookie").flatMap { it.split(';') }.mapNotNull { kv ->
            val i = kv.indexOf('=')
            if (i <= 0) null else kv.substring(0, i).trim() to kv.substring(i + 1).trim()
        }.toMap()
    }

    /** The caller's live session, from the `bb_session` cookie. */
    var session: Session? = null
        get() = field ?: store.session(cookies["bb_session"]).also { field = it }

    /** The signed-in user; 401 without a session. */
    val user: User get() = session?.let { store.users[it.userId] } ?: unauthorized()

    val bytes: ByteArray by lazy { req.body.readByteArray() }
    val json: JsonObject by lazy { parseObject(bytes.toString(Charsets.UTF_8)) }

    fun p(name: String): String = params.getValue(name)
    fun q(name: String): String? = url.queryParameter(name)?.trim()?.takeIf { it.isNotEmpty() }
    fun qInt(name: String, default: Int, max: Int): Int =
        (q(name)?.let { it.toIntOrNull() ?: badRequest("'$name' must be a number.") } ?: default).coerceIn(1, max)

    fun requireRole(vararg roles: String): User {
        val u = user
        if (roles.none { u.roles.has(it) }) forbidden()
        return u
    }

    /** Signs [u] in on this reply: the session cookie plus the CSRF cookie writes must echo. */
    fun signIn(u: User): Session {
        val s = store.openSession(u)
        session = s
        setCookies += "bb_session=${s.id}; Path=/; Max-Age=1209600; HttpOnly; SameSite=Lax"
        setCookies += "bb_csrf=${s.csrf}; Path=/; Max-Age=1209600; SameSite=Lax"
        return s
    }

    fun clearCookies() {
        setCookies += "bb_session=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; HttpOnly; SameSite=Lax"
        setCookies += "bb_csrf=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; SameSite=Lax"
    }
}

class Route(val method: String, val pattern: List<String>, val csrf: Boolean, val handler: (Call) -> Any?)

class Router {
    private val routes = mutableListOf<Route>()

    /** [path] like "api/v1/tasks/{id}/claim"; [csrf] false for the sign-in endpoints that run before a session exists. */
    fun route(method: String, path: String, csrf: Boolean = true, handler: Call.() -> Any?) {
        routes += Route(method, path.split('/').filter { it.isNotEmpty() }, csrf, handler)
    }

    private fun match(r: Route, segs: List<String>): Map<String, String>? {
        if (r.pattern.size != segs.size) return null
        val params = HashMap<String, String>()
        for ((p, s) in r.pattern.zip(segs)) {
            if (p.startsWith("{")) params[p.trim('{', '}')] = s else if (p != s) return null
        }
        return params
    }

    /** Literal segments win over parameters, so "tasks/publish" is not read as a task id. */
    fun find(method: String, segs: List<String>): Pair<Route, Map<String, String>>? =
        routes.filter { it.method == method }.mapNotNull { r -> match(r, segs)?.let { r to it } }
            .minByOrNull { (_, params) -> params.size }

    fun pathExists(segs: List<String>) = routes.any { match(it, segs) != null }
}

/**
 * Starts the stub on `args[0]`, else the `bb.stub.port` system property, else 8080, prints the
 * seeded accounts and blocks until the process is stopped.
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: System.getProperty("bb.stub.port")?.toIntOrNull() ?: 8080
    val stub = StubServer().start(port)
    println("BountyBoard stub server listening on ${stub.baseUrl} (loopback only)")
    println("Seeded accounts (email / password / roles):")
    stub.store.seededAccounts.forEach { (email, pw, roles) -> println("  $email / $pw / $roles") }
    val done = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { stub.shutdown(); done.countDown() })
    done.await()
}
