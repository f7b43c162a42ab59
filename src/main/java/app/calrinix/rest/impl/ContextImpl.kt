/*
 * Holds one HTTP request's URI, headers, path parameters and body for a handler, and gathers the
 * status, body and headers the handler sets as its response. Volatile fields and a concurrent
 * header map let these be set from another thread. Nothing is sent until flush writes everything
 * to the exchange and closes it.
 */
package app.calrinix.rest.impl

import app.calrinix.rest.Context

import com.sun.net.httpserver.HttpExchange

import java.net.InetSocketAddress
import java.util.NoSuchElementException
import java.util.concurrent.ConcurrentHashMap

class ContextImpl(
    override val requestURI: String,
    override val requestHeaders: Map<String, String>,
    private val pathParameters: Map<String, String>,
    override val requestBody: String,
    private val exchange: HttpExchange
) : Context {

    override val protocol: String = exchange.protocol
    override val remoteAddress: InetSocketAddress = exchange.remoteAddress

    private val headerMap = ConcurrentHashMap<String, String>()

    @Volatile
    override var responseCode: Int = 200

    /**
     * Sent as is if the handler never sets a body, along with the default code 200.
     */
    @Volatile
    override var responseBody: String = "No Content set"

    override val requestPathParameters: Map<String, String>
        get() = pathParameters

    override fun hasRequestHeader(name: String): Boolean = requestHeaders.containsKey(name)

    override fun getRequestHeader(name: String): String {
        return requestHeaders[name] ?: throw NoSuchElementException("Couldn't find Header '$name'")
    }

    override fun getRequestPathParameter(name: String): String {
        return pathParameters[name]
            ?: throw NoSuchElementException("Couldn't find path parameter '$name'")
    }

    override fun setHeader(key: String, value: String) {
        headerMap[key] = value
    }

    override fun getResponseHeaders(): Map<String, String> {
        return headerMap
    }

    override fun flush() {
        writeContextToExchange()
    }

    private fun writeContextToExchange() {
        val contentByteArray = responseBody.toByteArray(Charsets.UTF_8)
        // Headers must be copied before sendResponseHeaders, which sends them; set replaces any
        // earlier value for the same key.
        headerMap.forEach { (key, value) -> exchange.responseHeaders.set(key, value) }
        // The length is the UTF-8 byte count, not the character count: "é" is 1 character but 2
        // bytes.
        exchange.sendResponseHeaders(responseCode, contentByteArray.size.toLong())
        val responseStream = exchange.responseBody
        responseStream.write(contentByteArray)
        responseStream.flush()
        exchange.close()
    }
}
