/*
 * Serves one HTTP exchange. At construction it strips the leading slash and query and picks the
 * first route whose method and path match. handleRequest then answers 404 or runs the handler with
 * a built Context, and it turns exceptions into a 500.
 */
package app.calrinix.rest

import app.calrinix.rest.impl.ContextImpl

import com.sun.net.httpserver.HttpExchange

import org.apache.logging.log4j.LogManager

class RequestHandler(private val availableRoutes: List<Route>, private val exchange: HttpExchange) {

    // Request URI without its leading slash
    private val requestURI = exchange.requestURI.toString().drop(1)

    // Routes match the path alone; the handler still sees the query in requestURI
    private val requestPath = requestURI.substringBefore('?')

    /**
     * Property initializers run in declaration order, so requestPath must be declared above this.
     */
    private val matchingRoute = getMatchingRoute()

    /**
     * Exceptions thrown while building the Context or inside the handler are logged and answered
     * with a 500.
     */
    fun handleRequest() {
        try {
            handleRequest0()
        } catch (ex: Exception) {
            handleError(ex)
        }
    }

    private fun handleError(exception: Exception) {
        logger.error("Error handling request", exception)
        writeContentAndStatus("Internal Error", 500);
    }

    private fun handleRequest0() {
        if (matchingRoute == null) {
            writeContentAndStatus("Not found", 404);
            return
        }
        processRequest(matchingRoute)
    }

    private fun processRequest(route: Route) {
        val pathParameters = route.path.parsePlaceholders(requestPath)
        val context = createContext(pathParameters)
        route.handler.handle(context)
    }

    /**
     * Filters by method before checking the path, so a path registered only under another method
     * also gets a 404. Among several matches, list order decides.
     */
    private fun getMatchingRoute(): Route? {
        return availableRoutes
            .filter { it.requestMethod.name == exchange.requestMethod }
            .firstOrNull { it.path.matches(requestPath) }
    }

    private fun createContext(pathParameters: Map<String, String>): Context {
        // Drops header names with no values and keeps only the first value of each. The
        // case-insensitive map lets lookups ignore header case.
        val requestHeaders = exchange.requestHeaders
            .filter { it.value.isNotEmpty() }
            .map { it.key to it.value.first() }
            .toMap().toSortedMap(String.CASE_INSENSITIVE_ORDER)
        // Reads the whole body into memory as UTF-8 before the handler runs.
        val requestBody = exchange.requestBody.readAllBytes().toString(Charsets.UTF_8)
        return ContextImpl(requestURI, requestHeaders, pathParameters, requestBody, exchange)
    }

    private fun writeContentAndStatus(content: String, status: Int) {
        val contentByteArray = content.toByteArray()
        // Uses the byte count, not the character count, so non-ASCII text gets the right length.
        exchange.sendResponseHeaders(status, contentByteArray.size.toLong())
        val responseStream = exchange.responseBody
        responseStream.write(contentByteArray);
        responseStream.flush()
        exchange.close();
    }

    companion object {
        private val logger = LogManager.getLogger(RequestHandler::class.java)
    }
}
