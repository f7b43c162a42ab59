package app.calrinix.rest.example

import app.calrinix.rest.RestServerFactory

/**
 * Serves a few routes on the port given as the only argument, until the process is stopped.
 */
fun main(args: Array<String>) {
    // The first argument must be a decimal port number; without it, args[0] throws.
    val server = RestServerFactory.createServer(args[0].toInt())
    val hello = server.get("hello/{name}") { context ->
        context.setHeader("X-Greeting", "yes")
        context.responseBody = "Hello, ${context.getRequestPathParameter("name")}!"
        context.flush()
    }
    server.post("echo") { context ->
        context.responseCode = 201
        context.responseBody = context.requestBody
        context.flush()
    }
    server.delete("hello") { context ->
        server.unregisterRoute(hello)
        context.responseBody = "Route hello/{name} removed"
        context.flush()
    }
    server.start()
    println("Serving on port ${args[0]}")
}
