/*
 * Server contract: routes are registered or removed, the verb helpers call registerRoute with a
 * fixed method, and start and stop control serving.
 */
package app.calrinix.rest

interface RestServer {

    fun registerRoute(route: Route)

    fun unregisterRoute(route: Route)

    /**
     * Returns the created Route so it can later be passed to unregisterRoute.
     */
    fun registerRoute(method: RequestMethod, path: String, handler: Handler): Route

    fun get(path: String, handler: Handler): Route = registerRoute(RequestMethod.GET, path, handler)

    fun put(path: String, handler: Handler): Route = registerRoute(RequestMethod.PUT, path, handler)

    fun post(path: String, handler: Handler): Route = registerRoute(RequestMethod.POST, path, handler)

    fun delete(path: String, handler: Handler): Route = registerRoute(RequestMethod.DELETE, path, handler)

    fun start()

    fun stop()
}
