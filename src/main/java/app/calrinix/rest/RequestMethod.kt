/*
 * HTTP methods a route can use; a route matches when the name equals the exchange's method string
 * exactly.
 */
package app.calrinix.rest

enum class RequestMethod {
    GET,
    POST,
    PUT,
    DELETE
}
