package app.calrinix.rest

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Each test gets its own server on a free port, called over real HTTP on 127.0.0.1.
 */
class RestServerTest {

    /**
     * A throwaway socket bound to port 0 lets the OS pick a free port, and is closed at once. The
     * next field binds that port, which works because field initializers run in declaration order.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * JUnit's default per-method lifecycle builds a new instance for each test, so every test
     * starts its own server.
     */
    private val server = RestServerFactory.createServer(port).also { it.start() }
    private val client = HttpClient.newHttpClient()

    @AfterEach
    fun stopServer() {
        server.stop()
    }

    /**
     * The path is given without a leading slash, so "" targets the root. The headers are
     * alternating name and value pairs, as HttpRequest.Builder.headers takes them.
     */
    private fun send(method: String, path: String, body: String = "", vararg headers: String): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/$path"))
            .method(method, HttpRequest.BodyPublishers.ofString(body))
        if (headers.isNotEmpty()) request.headers(*headers)
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * The handler must call flush itself. The tests use it as the step that sends the response.
     */
    private fun answer(text: String) = Handler { context ->
        context.responseBody = text
        context.flush()
    }

    @Test
    fun `start serves the port and stop closes it`() {
        server.get("ping", answer("pong"))
        assertEquals("pong", send("GET", "ping").body())
        server.stop()
        // After stop, a plain TCP connect to the same port must be refused.
        assertThrows<ConnectException> { Socket("127.0.0.1", port).close() }
    }

    @Test
    fun `routes by method and path`() {
        server.get("users", answer("GET"))
        server.post("users", answer("POST"))
        server.put("users", answer("PUT"))
        server.delete("users", answer("DELETE"))
        // This pattern is registered before the literal "users/42". The later assertion expects
        // "first", so the earlier registration wins when two routes match.
        server.registerRoute(RequestMethod.GET, "users/{id}", answer("first"))
        server.get("users/42", answer("second"))
        server.get("items/", answer("items"))
        server.get("/", answer("root"))
        // The request uses "Users" but the routes were registered as "users". Each method still
        // reaches its own handler, so path matching ignores case.
        for (method in listOf("GET", "POST", "PUT", "DELETE")) {
            assertEquals(method, send(method, "Users").body())
        }
        assertEquals("first", send("GET", "users/42").body())
        // "items/" was registered with a trailing slash but still matches "items", and the query
        // string is ignored. The route "/" matches the empty path.
        assertEquals("items", send("GET", "items").body())
        assertEquals("items", send("GET", "items?x=1").body())
        assertEquals("root", send("GET", "").body())
        // PATCH has no RequestMethod constant, so no route can match and the server answers 404
        // with "Not found". An extra segment such as "users/42/more" also finds no route.
        val outsideRequestMethod = send("PATCH", "users")
        assertEquals(404, outsideRequestMethod.statusCode())
        assertEquals("Not found", outsideRequestMethod.body())
        assertEquals(404, send("GET", "users/42/more").statusCode())
    }

    @Test
    fun `path parameters fill placeholders`() {
        server.get("users/{id}/posts/{post}") { context ->
            val unknown = runCatching { context.getRequestPathParameter("name") }.exceptionOrNull()
            context.responseBody = "${context.getRequestPathParameter("id")} " +
                "${context.requestPathParameters} ${unknown?.javaClass?.simpleName}"
            context.flush()
        }
        // Placeholders map by name to their segment text. Asking for an undeclared name throws
        // NoSuchElementException. An empty segment, as in "users//posts/abc", does not fill a
        // placeholder and gives 404.
        assertEquals("7 {id=7, post=abc} NoSuchElementException", send("GET", "users/7/posts/abc").body())
        assertEquals("7 {id=7, post=abc} NoSuchElementException", send("GET", "users/7/posts/abc?x=1").body())
        assertEquals(404, send("GET", "users//posts/abc").statusCode())
    }

    @Test
    fun `reads the request`() {
        server.post("echo/{x}") { context ->
            val missing = runCatching { context.getRequestHeader("X-Not-Sent") }.exceptionOrNull()
            context.responseBody = listOf(
                context.requestURI, context.protocol, context.remoteAddress.address.isLoopbackAddress,
                context.requestBody, context.requestHeaders["X-Custom-Header"],
                context.getRequestHeader("X-Custom-Header"), context.hasRequestHeader("X-Custom-Header"),
                context.hasRequestHeader("X-Not-Sent"), missing?.javaClass?.simpleName
            ).joinToString("|")
            context.flush()
        }
        // The header is sent twice, with values a and b. Both the map lookup and getRequestHeader
        // return the first value. The non-ASCII body must come back unchanged.
        val response = send("POST", "echo/1", "grüße", "X-Custom-Header", "a", "X-Custom-Header", "b")
        assertEquals("echo/1|HTTP/1.1|true|grüße|a|a|true|false|NoSuchElementException", response.body())
    }

    @Test
    fun `writes the response`() {
        server.get("default") { context -> context.flush() }
        server.get("custom") { context ->
            context.responseCode = 202
            context.responseBody = "é"
            context.setHeader("X-One", "1")
            context.setHeader("X-Two", "2")
            context.flush()
        }
        val default = send("GET", "default")
        assertEquals(200, default.statusCode())
        // A flush with no body set still answers 200, with the text "No Content set".
        assertEquals("No Content set", default.body())
        val custom = send("GET", "custom")
        assertEquals(202, custom.statusCode())
        assertEquals("é", custom.body())
        // "é" is one character but two UTF-8 bytes, so the length counts bytes. The lower-case
        // lookup also works because HttpClient header names are case-insensitive.
        assertEquals("2", custom.headers().firstValue("Content-length").get())
        assertEquals(listOf("1", "2"), listOf("X-One", "X-Two").map { custom.headers().firstValue(it).get() })
    }

    @Test
    fun `registers and unregisters routes`() {
        server.registerRoute(object : Route {
            override val requestMethod = RequestMethod.PUT
            override val path = RoutePath("own/{id}")
            override val handler = answer("own")
        })
        // get returns the Route it registered, and unregisterRoute takes that object to remove the
        // route again.
        val removed = server.get("gone", answer("here"))
        assertEquals("own", send("PUT", "own/1").body())
        assertEquals("here", send("GET", "gone").body())
        server.unregisterRoute(removed)
        assertEquals(404, send("GET", "gone").statusCode())
    }

    @Test
    fun `a throwing handler answers 500 and is logged`() {
        val logged = CopyOnWriteArrayList<Throwable>()
        // The appender keeps only events that carry a throwable.
        val appender = object : AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            override fun append(event: LogEvent) {
                event.thrown?.let { logged += it }
            }
        }
        appender.start()
        // It is attached to the root logger of the current log4j context, so it sees whatever the
        // server logs.
        val rootLogger = (LogManager.getContext(false) as LoggerContext).configuration.rootLogger
        rootLogger.addAppender(appender, null, null)
        try {
            server.get("fail") { throw IllegalStateException("boom") }
            val response = send("GET", "fail")
            assertEquals(500, response.statusCode())
            assertEquals("Internal Error", response.body())
            // Exactly one throwable must be logged, with the handler's message "boom".
            assertEquals(listOf("boom"), logged.map { it.message })
        } finally {
            // The appender is removed in finally, so a failed assertion does not leave it
            // attached.
            rootLogger.removeAppender("capture")
        }
    }
}
