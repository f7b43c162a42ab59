/*
 * Keeps registered routes in a copy-on-write list, so it can change while requests run. Each
 * exchange goes to a new RequestHandler along with that list.
 */
package app.calrinix.rest.impl

import app.calrinix.rest.RequestHandler
import app.calrinix.rest.Route

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

import java.util.concurrent.CopyOnWriteArrayList

class RouteHandler : HttpHandler {

    private val routes = CopyOnWriteArrayList<Route>()

    fun registerRoute(route: Route) {
        // Duplicates are allowed, so the same route added twice is stored twice.
        routes.add(route)
    }

    fun unregisterRoute(route: Route) {
        routes.remove(route)
    }

    override fun handle(exchange: HttpExchange) {
        RequestHandler(routes, exchange).handleRequest()
    }
}
