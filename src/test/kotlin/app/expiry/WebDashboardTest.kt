/*
 * Runs the web dashboard on a free local port with one admin login: wrong, empty and right logins,
 * the pages and data behind the session cookie, the WebSocket stream, logout and the health check.
 * It also covers the failure lockout and stopping the server from the menu.
 */
package app.expiry

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.IOException
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpRequest.newBuilder
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.WebSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class WebDashboardTest : PluginHarness() {
    private val http = HttpClient.newHttpClient()
    private var port = 0

    private fun startWeb(extra: String = "") {
        // Port 0 gets a free port from the system; the socket closes before the plugin binds it.
        port = ServerSocket(0).use { it.localPort }
        // One tick between updates makes data and socket frames come within a few ticks.
        start("web.yml" to "enabled: true\nport: $port\nupdate-interval-ticks: 1\nlogin:\n  username: admin\n  password: secret\n$extra")
    }

    /**
     * A cookie is always sent, "none" when no login happened; a null body means GET, any other
     * POST.
     */
    private fun send(path: String, body: String? = null, token: String = "none") = http.send(
        newBuilder(URI("http://127.0.0.1:$port$path")).header("Cookie", "sb_session=$token")
            .method(if (body == null) "GET" else "POST", BodyPublishers.ofString(body ?: "")).build(),
        BodyHandlers.ofString()
    )

    private fun login(password: String) = send("/api/login", """{"username":"admin","password":"$password"}""")

    /** Ticks the main thread until [found] gives a value, for at most 5 seconds. */
    private fun <T> tickUntil(found: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            server.tick()
            found()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("nothing came within 5 s")
    }

    @Test
    fun `login page, wrong, empty and right login, dashboard, data, socket, logout and health`() {
        startWeb()
        player()
        assertTrue("/login.js" in send("/").body())
        assertEquals(401, login("wrong").statusCode())
        // An empty password is refused as a bad request (400), unlike a wrong one (401).
        assertEquals(400, login("").statusCode())
        val cookie = login("secret").headers().firstValue("Set-Cookie").get()
        // The token is the cookie value between sb_session= and the first semicolon.
        val token = cookie.substringAfter("sb_session=").substringBefore(";")
        assertTrue("/app.js" in send("/", token = token).body())
        assertEquals("""{"online":true}""", send("/api/status", token = token).body())
        val data = tickUntil { send("/api/data", token = token).body().takeIf { "tps" in it } }
        // The one player also counts as the one entity, since adding a player puts it in the
        // world's entities.
        assertTrue(""""players":1""" in data && """"entities":1""" in data, data)

        val frames = LinkedBlockingQueue<String>()
        http.newWebSocketBuilder().header("Cookie", "sb_session=$token").buildAsync(URI("ws://127.0.0.1:$port/ws"), object : WebSocket.Listener {
            // Returning null means the frame is done with at once; request(1) asks for the next,
            // and without it no more frames would come.
            override fun onText(socket: WebSocket, text: CharSequence, last: Boolean) = null.also { frames += text.toString(); socket.request(1) }
        }).get(5, TimeUnit.SECONDS)
        repeat(2) { assertTrue(""""tps":20.0""" in tickUntil { frames.poll() }) }

        send("/api/logout", "", token)
        // After logout the same token is refused with 401.
        assertEquals(401, send("/api/data", token = token).statusCode())
        assertEquals("""{"status":"ok"}""", send("/health").body())
    }

    @Test
    fun `past the failure limit a login answers 429 with the seconds left`() {
        startWeb("lockout:\n  max-failures: 2\n  seconds: 60\n")
        repeat(2) { assertEquals(401, login("wrong").statusCode()) }
        val locked = login("secret")
        assertEquals(429, locked.statusCode())
        // 60 or 59 allows for a second passing between the failure and this answer.
        assertTrue("in 60s" in locked.body() || "in 59s" in locked.body(), locked.body())
    }

    @Test
    fun `switching the module off from the menu stops the server`() {
        startWeb()
        assertEquals(200, send("/health").statusCode())
        val steve = player()
        server.dispatchCommand(steve, "sb")
        // Slot 24 is the web module's head; switching it off must stop the server, so a later
        // request fails to connect.
        click(steve, 24)
        assertNull(plugin.webServer)
        assertThrows(IOException::class.java) { send("/health") }
    }
}
