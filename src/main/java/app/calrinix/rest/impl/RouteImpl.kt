/*
 * Bundles a request method and a handler with the path string, which is wrapped in a RoutePath
 * when the object is built.
 */
package app.calrinix.rest.impl

import app.calrinix.rest.Handler
import app.calrinix.rest.RequestMethod
import app.calrinix.rest.Route
import app.calrinix.rest.RoutePath

class RouteImpl(
    override val requestMethod: RequestMethod,
    path: String,
    override val handler: Handler
) : Route {
    override val path: RoutePath = RoutePath(path)
}
