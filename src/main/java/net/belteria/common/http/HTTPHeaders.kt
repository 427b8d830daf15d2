package net.belteria.common.http

/**
 * Names of the HTTP headers the requests set or read.
 */
object HTTPHeaders {
    /**
     * HTTP header names are case-insensitive; these are the usual spellings.
     */
    const val accept = "Accept"
    const val authorization = "Authorization"
    const val contentLength = "Content-Length"
    const val contentType = "Content-Type"
    const val transferEncoding = "Transfer-Encoding"
}
