/*
 * Binds a method and RoutePath to a Handler; RequestHandler matches on the first two and calls the
 * third.
 */
package app.calrinix.rest

interface Route {
    val requestMethod: RequestMethod
    val path: RoutePath
    val handler: Handler
}
