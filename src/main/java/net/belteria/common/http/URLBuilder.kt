package net.belteria.common.http

/**
 * A URL made of a base address and the query [parameters] appended to it.
 */
class URLBuilder(private val baseUrl: String) {

    val parameters = ParametersBuilder()

    /** The base URL followed by the encoded parameters, after "?" or, if it has a query, "&". */
    fun buildString(): String {
        // With no parameters the base comes back untouched, with no trailing "?".
        if (parameters.isEmpty()) return baseUrl
        // Any "?" in the base means a query is there, so "p?a=1" plus b=2 gives "p?a=1&b=2".
        val separator = if ('?' in baseUrl) "&" else "?"
        return baseUrl + separator + parameters.toString(escapeAsURL = true)
    }

    companion object
}
