/*
 * Serves a login-protected monitoring dashboard over HTTP and WebSocket with Javalin, pushing
 * snapshots from WebDataCollector to connected browsers. start creates the app, registers a header
 * filter, routes and the /ws handler, binds the port, then starts the collector and two repeating
 * Scheduler tasks; stop cancels and clears them in turn. Login issues a token from WebAuthManager,
 * stored in the sb_session cookie, and every protected route and each WebSocket pass checks it
 * again. The wsClients set and dataCollector.hasActiveClients are shared by the socket callbacks
 * and the broadcast task, which keep them in step.
 */
package dev.symetia.serverbooster.web

import app.expiry.Scheduler
import com.google.gson.Gson
import com.google.gson.JsonObject
import dev.symetia.serverbooster.ServerBoosterPlugin
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.Cookie
import io.javalin.http.SameSite
import io.javalin.websocket.WsContext
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level

class WebServer(
    private val plugin: ServerBoosterPlugin,
    private val config: WebConfig,
) {
    /**
     * Null before start and after stop; every registration call uses app?. so it does nothing
     * while null.
     */
    private var app: Javalin? = null
    private val authManager = WebAuthManager(config)
    val dataCollector = WebDataCollector(plugin, config)
    private val gson = Gson()
    /**
     * Concurrent set because socket callbacks and the broadcast task both add and remove entries;
     * only authenticated connections are added.
     */
    private val wsClients = ConcurrentHashMap.newKeySet<WsContext>()
    /**
     * Handles from Scheduler.runSyncRepeating, kept as Any so stop can hand them back to
     * Scheduler.cancelTask.
     */
    private var broadcastTask: Any? = null
    private var cleanupTask: Any? = null
    /**
     * Checked in onConnect before authentication: with 10 clients registered, an 11th connection
     * is closed with code 4008.
     */
    private val maxWsConnections = 10

    fun start() {
        // Captured before the try so both the normal path and the catch block can restore stderr.
        val originalErr = System.err
        try {
            // Logger properties must be set before Javalin.create so they are in place when
            // Javalin's logging is first used.
            System.setProperty("dev.symetia.serverbooster.libs.slf4j.simpleLogger.defaultLogLevel", "off")
            System.setProperty("dev.symetia.serverbooster.libs.slf4j.simpleLogger.logFile", "System.out")
            // Silence stderr while Javalin initializes
            System.setErr(PrintStream(OutputStream.nullOutputStream()))
            app = Javalin.create { config ->
                config.showJavalinBanner = false
                config.http.defaultContentType = "text/html"
            }
            // Restored straight after create so later failures, including app.start, reach the
            // real stderr; if create throws, the catch restores it instead.
            System.setErr(originalErr)

            // The filter, routes and socket handler are registered before app.start binds
            // config.host and config.port.
            setupSecurityHeaders()
            setupRoutes()
            setupWebSocket()
            app?.start(config.host, config.port)

            // Background work starts only after the server is listening; an exception in any
            // earlier step skips it and is logged as a startup failure.
            dataCollector.start()
            startBroadcast()
            startSessionCleanup()

            plugin.logger.info("[WebMonitor] Started on http://${config.host}:${config.port}")
        } catch (e: Exception) {
            System.setErr(originalErr)
            plugin.logger.log(Level.SEVERE, "[WebMonitor] Failed to start", e)
        }
    }

    fun stop() {
        try {
            // Tasks are cancelled before clients are cleared and the app stopped, so no broadcast
            // pass runs against a half-torn-down server.
            Scheduler.cancelTask(broadcastTask)
            Scheduler.cancelTask(cleanupTask)
            broadcastTask = null
            cleanupTask = null
            dataCollector.hasActiveClients = false
            dataCollector.stop()
            wsClients.clear()
            app?.stop()
            app = null
            plugin.logger.info("[WebMonitor] Stopped")
        } catch (e: Exception) {
            plugin.logger.warning("[WebMonitor] Error during shutdown: ${e.message}")
        }
    }

    /**
     * The explicit JSON content type overrides the text/html default set in start; status defaults
     * to 200.
     */
    private fun jsonResponse(ctx: Context, data: Any, status: Int = 200) {
        ctx.status(status)
        ctx.contentType("application/json")
        ctx.result(gson.toJson(data))
    }

    private fun setupSecurityHeaders() {
        // Runs before each HTTP handler, so every response carries these headers.
        app?.before { ctx ->
            ctx.header("X-Content-Type-Options", "nosniff")
            ctx.header("X-Frame-Options", "DENY")
            ctx.header("Referrer-Policy", "strict-origin-when-cross-origin")
            ctx.header("Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self'; img-src 'self' data:; connect-src 'self'; frame-ancestors 'none';")
            ctx.header("Cache-Control", "no-store, no-cache, must-revalidate")
            ctx.header("Pragma", "no-cache")

            // With an empty allowedOrigins list no Allow-Origin header is sent; otherwise the
            // Origin is echoed back only on an exact string match, and returning skips just this
            // step.
            if (config.allowedOrigins.isNotEmpty()) {
                val origin = ctx.header("Origin") ?: return@before
                if (origin in config.allowedOrigins) {
                    ctx.header("Access-Control-Allow-Origin", origin)
                }
            }
        }
    }

    private fun setupRoutes() {

        // One path serves both pages: without a valid session the login page, with one the
        // dashboard.
        app?.get("/") { ctx ->
            if (!isAuthenticated(ctx)) {
                ctx.html(loadResource("web/login.html"))
                return@get
            }
            ctx.html(loadResource("web/dashboard.html"))
        }

        app?.get("/style.css") { ctx ->
            ctx.contentType("text/css")
            ctx.result(loadResource("web/style.css"))
        }

        app?.get("/app.js") { ctx ->
            ctx.contentType("application/javascript")
            ctx.result(loadResource("web/app.js"))
        }

        app?.get("/login.css") { ctx ->
            ctx.contentType("text/css")
            ctx.result(loadResource("web/login.css"))
        }

        app?.get("/login.js") { ctx ->
            ctx.contentType("application/javascript")
            ctx.result(loadResource("web/login.js"))
        }

        // Read as bytes since it is binary; a missing file gives 404, while the text routes return
        // an empty 200 body.
        app?.get("/logo.png") { ctx ->
            val bytes = loadResourceBytes("web/logo.png")
            if (bytes != null) {
                ctx.contentType("image/png")
                ctx.result(bytes)
            } else {
                ctx.status(404)
            }
        }

        app?.post("/api/login") { ctx ->
            try {
                val body = ctx.body()
                val username = extractJsonField(body, "username")
                val password = extractJsonField(body, "password")
                val clientIp = ctx.ip()

                // A missing field, malformed body or non-string value leaves the field null, which
                // lands here as 400.
                if (username.isNullOrBlank() || password.isNullOrBlank()) {
                    jsonResponse(ctx, mapOf("error" to "Missing credentials"), 400)
                    return@post
                }

                if (username.length > 64 || password.length > 128) {
                    jsonResponse(ctx, mapOf("error" to "Invalid input"), 400)
                    return@post
                }

                // Lockout is checked before authenticate, so a locked-out IP gets 429 without its
                // credentials being tested.
                if (authManager.isLockedOut(clientIp)) {
                    val remaining = authManager.getRemainingLockoutSeconds(clientIp)
                    jsonResponse(ctx, mapOf("error" to "Too many attempts. Try again in ${remaining}s"), 429)
                    return@post
                }

                val token = authManager.authenticate(username, password, clientIp)
                if (token != null) {
                    // The cookie lifetime equals config.sessionTimeoutSeconds; HttpOnly keeps
                    // scripts from reading it and SameSite strict withholds it on cross-site
                    // requests.
                    ctx.cookie(Cookie(
                        "sb_session", token, "/",
                        config.sessionTimeoutSeconds, secure = false,
                        isHttpOnly = true, sameSite = SameSite.STRICT
                    ))
                    jsonResponse(ctx, mapOf("success" to true))
                } else {
                    jsonResponse(ctx, mapOf("error" to "Invalid credentials"), 401)
                }
            } catch (e: Exception) {
                // Only the exception message is logged; the client always gets the generic 500
                // body.
                plugin.logger.warning("[WebMonitor] Login error: ${e.message}")
                jsonResponse(ctx, mapOf("error" to "Internal error"), 500)
            }
        }

        // Always answers success, even with no cookie or an unknown token.
        app?.post("/api/logout") { ctx ->
            val token = ctx.cookie("sb_session")
            if (token != null) authManager.invalidateSession(token)
            ctx.removeCookie("sb_session", "/")
            jsonResponse(ctx, mapOf("success" to true))
        }

        app?.get("/api/data") { ctx ->
            if (!isAuthenticated(ctx)) {
                jsonResponse(ctx, mapOf("error" to "Unauthorized"), 401)
                return@get
            }
            // Nothing here resets the flag; it changes again only when a socket closes or errors,
            // a broadcast pass with clients ends, or stop runs.
            dataCollector.hasActiveClients = true
            jsonResponse(ctx, dataCollector.snapshot)
        }

        app?.get("/api/status") { ctx ->
            if (!isAuthenticated(ctx)) {
                jsonResponse(ctx, mapOf("error" to "Unauthorized"), 401)
                return@get
            }
            jsonResponse(ctx, mapOf("online" to true))
        }

        // Deliberately outside the session check, so it answers without a cookie.
        app?.get("/health") { ctx ->
            jsonResponse(ctx, mapOf("status" to "ok"))
        }
    }

    private fun setupWebSocket() {
        app?.ws("/ws") { ws ->
            ws.onConnect { ctx ->
                if (wsClients.size >= maxWsConnections) {
                    ctx.closeSession(4008, "Too many connections")
                    return@onConnect
                }

                // The token comes from the raw Cookie header of the upgrade request, parsed by
                // extractWsToken.
                val token = extractWsToken(ctx)
                if (!authManager.validateSession(token)) {
                    ctx.closeSession(4001, "Unauthorized")
                    return@onConnect
                }

                wsClients.add(ctx)
                dataCollector.hasActiveClients = true
            }

            ws.onClose { ctx ->
                wsClients.remove(ctx)
                dataCollector.hasActiveClients = wsClients.isNotEmpty()
            }

            ws.onError { ctx ->
                wsClients.remove(ctx)
                dataCollector.hasActiveClients = wsClients.isNotEmpty()
            }
        }
    }

    private fun startBroadcast() {
        broadcastTask = Scheduler.runSyncRepeating(
            config.updateIntervalTicks,
            config.updateIntervalTicks
        ) {
            // Returning here leaves hasActiveClients untouched, so a flag set by an HTTP poll
            // survives empty passes.
            if (wsClients.isEmpty()) return@runSyncRepeating

            // The snapshot is serialized once per pass and the same JSON goes to every client.
            val json = gson.toJson(dataCollector.snapshot)
            val toRemove = mutableListOf<WsContext>()

            for (client in wsClients) {
                try {
                    // Sessions are re-checked each pass, so an expired or logged-out session is
                    // closed with 4001 at the next broadcast.
                    val token = extractWsToken(client)
                    if (!authManager.validateSession(token)) {
                        client.closeSession(4001, "Session expired")
                        toRemove.add(client)
                        continue
                    }
                    if (client.session.isOpen) {
                        client.send(json)
                    } else {
                        toRemove.add(client)
                    }
                } catch (_: Exception) {
                    // Any failure while validating, closing or sending drops the client instead of
                    // aborting the pass.
                    toRemove.add(client)
                }
            }

            for (client in toRemove) {
                wsClients.remove(client)
            }
            dataCollector.hasActiveClients = wsClients.isNotEmpty()
        }
    }

    private fun startSessionCleanup() {
        // Initial delay and period are both 1200 Scheduler units; cleanup is left to
        // WebAuthManager.
        cleanupTask = Scheduler.runSyncRepeating(1200L, 1200L) {
            authManager.cleanup()
        }
    }

    private fun isAuthenticated(ctx: Context): Boolean {
        val token = ctx.cookie("sb_session")
        return authManager.validateSession(token)
    }

    /**
     * For "theme=dark; sb_session=abc123" the trimmed parts are "theme=dark" and
     * "sb_session=abc123", giving "abc123"; no header or no sb_session entry gives null, which
     * validateSession then receives.
     */
    private fun extractWsToken(ctx: WsContext): String? {
        val cookieHeader = ctx.header("Cookie") ?: return null
        return cookieHeader.split(";")
            .map { it.trim() }
            .firstOrNull { it.startsWith("sb_session=") }
            ?.substringAfter("sb_session=")
    }

    /**
     * The body is parsed again for each field; malformed JSON, an empty body, a missing field or a
     * non-primitive value all yield null.
     */
    private fun extractJsonField(json: String, field: String): String? {
        return try {
            val obj = gson.fromJson(json, JsonObject::class.java)
            obj?.get(field)?.asString
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Tries plugin.getResource first, then the class loader; a missing file yields an empty
     * string, so the route still answers 200. The text is read as UTF-8 and the stream closed by
     * use.
     */
    private fun loadResource(path: String): String {
        val stream = plugin.getResource(path) ?: javaClass.classLoader?.getResourceAsStream(path) ?: return ""
        return stream.bufferedReader().use { it.readText() }
    }

    /**
     * Same lookup as loadResource, but a missing file returns null so the caller can send 404.
     */
    private fun loadResourceBytes(path: String): ByteArray? {
        val stream = plugin.getResource(path) ?: javaClass.classLoader?.getResourceAsStream(path) ?: return null
        return stream.use { it.readBytes() }
    }
}
