/*
 * Splits a route pattern on slashes into literal and {name} placeholder segments. It matches a
 * request path segment by segment and reads placeholder values by position.
 */
package app.calrinix.rest

class RoutePath(path: String) {
    val path = if (path.endsWith("/")) path.dropLast(1) else path

    private val pathSegments: List<PathSegment> = this.path.split("/")
        .map { parseToPathSegment(it) }

    private fun parseToPathSegment(segment: String): PathSegment {
        if (segment.startsWith("{") && segment.endsWith("}")) {
            return PlaceholderPathSegment(segment.drop(1).dropLast(1))
        }
        return LiteralPathSegment(segment)
    }

    fun matches(uri: String): Boolean {
        // The request path is not trimmed, so for "users/{id}", "users/5" gives two parts and
        // passes, while "users/5/" gives three and fails.
        val uriArray = uri.split("/")
        if (uriArray.size != pathSegments.size) {
            return false
        }
        return pathSegments.allIndexed { index, pathSegment -> pathSegment.matches(uriArray[index]) }
    }

    /**
     * Assumes matches already passed; it checks neither literals nor the segment count.
     */
    fun parsePlaceholders(uri: String): Map<String, String> {
        val uriArray = uri.split("/")
        return pathSegments.mapIndexedNotNull { index, pathSegment ->
            if (pathSegment is PlaceholderPathSegment) {
                pathSegment.placeholderName to uriArray[index]
            } else {
                null
            }
        }.toMap()
    }

    class PlaceholderPathSegment(val placeholderName: String) : PathSegment {
        /**
         * Any non-blank value matches, so an empty segment never fills a placeholder.
         */
        override fun matches(string: String) = !string.isBlank()
    }

    class LiteralPathSegment(private val literalString: String) : PathSegment {
        override fun matches(string: String) = literalString.equals(string, ignoreCase = true)
    }

    interface PathSegment {
        fun matches(string: String): Boolean
    }
}
