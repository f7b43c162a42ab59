/*
 * Single creation point that returns RestServerImpl as a RestServer for the given port.
 */
package app.calrinix.rest

import app.calrinix.rest.impl.RestServerImpl

object RestServerFactory {

    fun createServer(port: Int): RestServer {
        return RestServerImpl(port)
    }
}
