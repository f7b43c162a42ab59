/*
 * Runs the JDK HttpServer on the given port with one context at "/", so every request goes to
 * RouteHandler and route matching happens there. Routes may be added or removed while the server
 * is running.
 */
package app.calrinix.rest.impl

import app.calrinix.rest.Handler
import app.calrinix.rest.RequestMethod
import app.calrinix.rest.RestServer
import app.calrinix.rest.Route

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

class RestServerImpl(
    port: Int
) : RestServer {

    /**
     * A backlog of 0 lets the system pick its default queue length.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress(port), 0)
    private val routeHandler: RouteHandler = RouteHandler()

    init {
        server.createContext("/", routeHandler)
    }

    override fun registerRoute(route: Route) {
        routeHandler.registerRoute(route)
    }

    override fun registerRoute(method: RequestMethod, path: String, handler: Handler): Route {
        val route = RouteImpl(method, path, handler)
        this.registerRoute(route)
        return route
    }

    override fun unregisterRoute(route: Route) {
        routeHandler.unregisterRoute(route)
    }

    override fun start() {
        server.start()
    }

    override fun stop() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0)
    }
}
