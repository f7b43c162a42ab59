/*
 * Single callback that a Route runs with the Context of a matched request.
 */
package app.calrinix.rest

fun interface Handler {
    fun handle(context: Context)
}
