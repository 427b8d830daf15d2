package net.belteria.common.http

/**
 * The request could not reach its server: unknown host, refused or broken connection.
 */
class NotConnectedToInternetException(val request: HTTPRequest, message: String) : Exception(message)

/**
 * The server did not answer within the request's time-out.
 */
class SocketTimeoutException(val request: HTTPRequest, message: String) : Exception(message)
