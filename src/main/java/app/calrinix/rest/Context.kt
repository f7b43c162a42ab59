package app.calrinix.rest

import java.net.InetSocketAddress

/**
 * Per-request view handed to a Handler. RequestHandler builds it only after a route matched, so
 * path parameters are already filled.
 */
interface Context {
    fun getProtocol(): String
    fun getRequestURI(): String
    fun hasRequestHeader(name: String): Boolean
    /**
     * RequestHandler supplies only the first value of each header name.
     */
    fun getRequestHeaders(): Map<String, String>
    fun getRequestHeader(name: String): String
    fun getRemoteAddress(): InetSocketAddress
    fun getRequestBody(): String
    fun getRequestPathParameter(name: String): String
    fun getRequestPathParameters(): Map<String, String>
    fun getResponseCode(): Int
    fun setResponseCode(code: Int)
    fun getResponseBody(): String
    fun setResponseBody(text: String)
    fun setHeader(key: String, value: String)
    fun getResponseHeaders(): Map<String, String>
    fun flush()
}
