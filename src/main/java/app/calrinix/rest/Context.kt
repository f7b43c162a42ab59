/*
 * Request and response view given to each Handler: request data is read through the getters, and
 * the response is built through responseCode, responseBody, setHeader and flush.
 */
package app.calrinix.rest

import java.net.InetSocketAddress

interface Context {
    val protocol: String
    val requestURI: String
    fun hasRequestHeader(name: String): Boolean
    val requestHeaders: Map<String, String>
    fun getRequestHeader(name: String): String
    val remoteAddress: InetSocketAddress
    val requestBody: String
    fun getRequestPathParameter(name: String): String
    val requestPathParameters: Map<String, String>
    var responseCode: Int
    var responseBody: String
    fun setHeader(key: String, value: String)
    fun getResponseHeaders(): Map<String, String>
    fun flush()
}
